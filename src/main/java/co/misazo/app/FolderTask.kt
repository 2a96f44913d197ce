/*
 * Kind 0 deletes the folder on the server, with its id URL-encoded in the path, and returns null.
 * Any other kind returns the local messages, filtered by messageFilter for this folder and passed
 * through maybeSearchMessageBodies.
 */
package co.misazo.app

import android.net.Uri

class FolderTask(
    private val activity: MainActivity,
    private val folder: NativeModels.MailFolder,
    private val kind: Int,
) : MainActivity.ThrowingTask {
    override fun run(): Any? {
        when (kind) {
            0 -> activity.api.request("DELETE", "/api/folders/" + Uri.encode(folder.id), null)
            else -> return activity.maybeSearchMessageBodies(activity.filterMessages(activity.localMessagesOrSync(), messageFilter(activity, folder, 1)))
        }
        return null
    }
}
