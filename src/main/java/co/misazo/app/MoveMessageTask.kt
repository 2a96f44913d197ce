/*
 * Moves a message into a folder, or out of any folder when folderId is null, and resets its state
 * to "normal". run passes a fresh copy of this task to mutateServerIfPresent, which may call
 * serverMutation, and then makes the same change in the local store.
 */
package co.misazo.app

import android.net.Uri
import org.json.JSONObject

class MoveMessageTask(
    private val activity: MainActivity,
    private val envelope: NativeModels.MessageEnvelope,
    private val folderId: String?,
) : MainActivity.ThrowingTask, MainActivity.ServerMutation {
    override fun serverMutation(): Unit {
        val id = envelope.id
        // JSONObject.NULL sends an explicit null, because org.json's put with null removes the
        // key.
        activity.api.requestJson("PATCH", "/api/messages/" + Uri.encode(id), JSONObject().put("state", "normal").put("folderId", folderId ?: JSONObject.NULL))
    }
    override fun run(): Any? {
        val id = envelope.id
        activity.mutateServerIfPresent(id, MoveMessageTask(activity, envelope, folderId))
        activity.localMail.updateMessage(activity.session!!.address, activity.session!!.wrapKey, envelope.id, "normal", null, null, folderId, true)
        return null
    }
}
