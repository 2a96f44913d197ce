/*
 * Kind 0 deletes the label on the server, with its id URL-encoded, and returns null. Other kinds
 * return the local messages, filtered by messageFilter for this label and then passed through
 * maybeSearchMessageBodies.
 */
package co.misazo.app

import android.net.Uri

class LabelTask(private val activity: MainActivity, private val label: NativeModels.Label, private val kind: Int) : MainActivity.ThrowingTask {
    override fun run(): Any? {
        when (kind) {
            0 -> activity.api.request("DELETE", "/api/labels/" + Uri.encode(label.id), null)
            else -> return activity.maybeSearchMessageBodies(activity.filterMessages(activity.localMessagesOrSync(), messageFilter(activity, label, 2)))
        }
        return null
    }
}
