/*
 * Adds a label to a message, or removes one, on the server and in the local store. run passes a
 * copy of this task to mutateServerIfPresent for the server side, then edits the locally stored
 * envelope.
 */
package co.misazo.app

import android.net.Uri
import org.json.JSONObject

class ToggleLabelTask(private val activity: MainActivity, private val envelope: NativeModels.MessageEnvelope, private val removing: Boolean, private val label: NativeModels.Label) : MainActivity.ThrowingTask, MainActivity.ServerMutation {
    /**
     * Takes removing before envelope and delegates to the primary constructor.
     */
    constructor(activity: MainActivity, removing: Boolean, envelope: NativeModels.MessageEnvelope, label: NativeModels.Label) : this(activity, envelope, removing, label)

    override fun serverMutation() {
        // A removal uses DELETE on the message's label subresource. An add uses a POST that
        // carries labelId.
        if (removing) activity.api.request("DELETE", "/api/messages/" + Uri.encode(envelope.id) + "/labels/" + Uri.encode(label.id), null) else activity.api.requestJson("POST", "/api/messages/" + Uri.encode(envelope.id) + "/labels", JSONObject().put("labelId", label.id))
    }
    override fun run(): Any? {
        activity.mutateServerIfPresent(envelope.id, ToggleLabelTask(activity, removing, envelope, label))
        val local = activity.localMail
        val method = activity.session!!.address
        val tags = activity.session!!.wrapKey
        val id = envelope.id
        val labelId = label.id
        // Holding the store's monitor across the read and the upsert stops other blocks that lock
        // the same store from running in between.
        synchronized(local) {
            // If the envelope is not in the local store, nothing changes.
            local.envelope(method, tags, id)?.let { msg ->
                val labels = msg.labelIds
                if (!removing) { if (!labels.contains(labelId)) msg.labelIds.add(labelId) } else labels.remove(labelId)
                // The message's current serverResident value is passed through unchanged.
                LocalMailStore.upsertEnvelope(local.writableDatabase, method, tags, msg, local.serverResident(method, id))
            }
        }
        return null
    }
}
