/*
 * Finishes a mailbox refresh that did not complete cleanly. It may render a loaded result and then
 * always sets an error status.
 */
package co.misazo.app

import android.widget.TextView

class MailboxSyncFailedRunnable(
    val activity: MainActivity,
    val bar: MainActivity.GlowBar?,
    val generation: Int,
    val loaded: Boolean,
    val result: MainActivity.MailboxLoadResult?,
    val view: TextView,
    val mode: Int,
    val failed: Boolean,
    val error: Exception?
) : Runnable {

    override fun run() {
        // The sync flag and glow bar are reset before the generation check, so a stale load still
        // clears them.
        activity.mailSyncInProgress = false
        bar?.stop()
        if (generation != activity.mailboxLoadGeneration) return

        if (loaded && result != null) {
            activity.renderMailboxResult(result, view, mode)
        }

        // A failure reports prettyError(error), and any other case reports the saved-mail message.
        if (failed) {
            activity.setStatus(MainActivity.prettyError(error), true)
        } else {
            activity.setStatus("Couldn't refresh right now. Showing mail saved on this device.", true)
        }
    }
}
