/*
 * Saves the held attachment through MainActivity; both branches of classId make the same call.
 */
package co.misazo.app

class SaveAttachmentRunnable(val activity: MainActivity, val attachment: NativeModels.MimeAttachment?, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> activity.saveAttachment(attachment)
            else -> activity.saveAttachment(attachment)
        }
    }
}
