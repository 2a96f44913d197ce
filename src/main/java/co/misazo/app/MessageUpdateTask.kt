/*
 * Saves a message's new starred state in the local store, then sends it to the server if the
 * message is server-resident. On success it posts to the main thread to reset the button's tag. On
 * any failure it writes the previous state back locally and posts MainActivityWork mode 1 to
 * restore the UI and warn the user.
 */
package co.misazo.app

import android.content.ContextWrapper
import android.widget.ImageButton


/** Mode 0 stores a star change locally and on the server, rolling back on failure. */
class MessageUpdateTask : Runnable {
    private val mode: Int
    private val owner: ContextWrapper
    private val item: Any?
    private val flag: Boolean
    private val otherFlag: Boolean
    private val extra: Any?

    constructor(activity: MainActivity, envelope: NativeModels.MessageEnvelope, starred: Boolean, button: ImageButton, previousStarred: Boolean) {
        mode = 0
        owner = activity
        item = envelope
        flag = starred
        extra = button
        otherFlag = previousStarred
    }

    override fun run() {
        when (mode) {
            0 -> {
                val activity = owner as MainActivity
                val envelope = item as NativeModels.MessageEnvelope
                val button = extra as ImageButton
                val main = activity.main
                // A 404 from the server is not a failure: the message is marked removed locally,
                // and the star change is kept.
                try { activity.localMail.updateMessage(activity.session!!.address, activity.session!!.wrapKey, envelope.id, null, null, flag, null, false); val id = envelope.id; if (activity.localMail.serverResident(activity.session!!.address, id)) try { activity.api.updateMessage(envelope.id, null, null, flag) } catch (e: ApiClient.ApiException) { if (e.statusCode == 404) activity.localMail.markServerRemoved(activity.session!!.address, MainActivity.singleton(id)) else throw e }; main.post { button.tag = false } } catch (e: Exception) { try { activity.localMail.updateMessage(activity.session!!.address, activity.session!!.wrapKey, envelope.id, null, null, otherFlag, null, false) } catch (ignored: Exception) { }
                    // This runs even when the rollback write itself fails.
                    main.post(MainActivityWork(activity, envelope, otherFlag, button, 1)) }
            }
        }
    }
}
