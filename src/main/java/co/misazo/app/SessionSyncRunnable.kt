/*
 * Goes through the message ids in list order. classId 0 writes to the local store using the
 * session's address and wrap key; any other value calls the server API after checking that the
 * message lives there. The session is read inside each try, so a missing session fails each id in
 * turn instead of stopping the loop.
 */
package co.misazo.app

import java.util.ArrayList

/**
 * Sets a flag on each listed message, either in the local store or on the
 * server; failures for single messages are ignored.
 */
class SessionSyncRunnable(
        private val activity: MainActivity,
        private val list: ArrayList<*>,
        private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                for (id in list as ArrayList<String>) {
                    try {
                        val session = activity.session!!
                        activity.localMail.updateMessage(
                                session.address as String, session.wrapKey as String, id,
                                null, true, null, null, false)
                    } catch (e: Exception) {
                    }
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                for (id in list as ArrayList<String>) {
                    try {
                        // Messages not held on the server are skipped without a request.
                        if (!activity.localMail.serverResident(activity.session!!.address as String, id)) {
                            continue
                        }
                        try {
                            activity.api.updateMessage(id, null, true, null)
                        } catch (e: ApiClient.ApiException) {
                            // A 404 means the server no longer has the message, so it is marked
                            // removed locally, passed as a one-element list. Other API errors are
                            // rethrown to the outer catch and dropped.
                            if (e.statusCode == 404) {
                                activity.localMail.markServerRemoved(
                                        activity.session!!.address as String, MainActivity.singleton(id))
                            } else {
                                throw e
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
