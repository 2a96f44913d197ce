/*
 * A background task run through MainActivity.ThrowingTask. classId 1 deletes a message and returns
 * null, and every other id decrypts the envelope and returns the result.
 */
package co.misazo.app

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

import org.json.JSONException

class ReaderMessageTask(
    val activity: MainActivity,
    val envelope: NativeModels.MessageEnvelope,
    val classId: Int,
) : MainActivity.ThrowingTask {
    @Throws(
        ApiClient.ApiException::class,
        IOException::class,
        InterruptedException::class,
        ExecutionException::class,
        TimeoutException::class,
        JSONException::class,
    )
    override fun run(): Any? {
        return when (this.classId) {
            0 -> {
                activity.decryptMessage(envelope)
            }
            1 -> {
                val id = envelope.id
                // The server copy is deleted only when local mail records the message as
                // server-resident; otherwise only the local delete below runs.
                if (activity.localMail.serverResident(activity.session!!.address as String, id)) {
                    try {
                        activity.api.deleteMessage(envelope.id)
                    } catch (apiException: ApiClient.ApiException) {
                        // Already gone on the server: only record the removal locally.
                        if (apiException.statusCode != 404) {
                            // Any status other than 404 is rethrown, which also skips the local
                            // delete.
                            throw apiException
                        }
                        // A 404 means the server copy is already gone, so the message is marked as
                        // removed from the server instead of failing.
                        activity.localMail.markServerRemoved(activity.session!!.address as String, MainActivity.singleton(id))
                    }
                }
                // The local delete runs only after a server delete succeeded, returned 404, or was
                // not needed.
                activity.localMail.deleteMessage(activity.session!!.address as String, envelope.id)
                null
            }
            else -> {
                activity.decryptMessage(envelope)
            }
        }
    }
}
