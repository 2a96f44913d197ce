/*
 * Runs as a follow-up callback, and id picks one of two paths. For id 0 it clears the selection,
 * redraws the current mailbox and starts a thread named keymail-bulk-seen over the payload list.
 * For any other id the payload is read as a code that gets its passphrase flag set, then flag
 * chooses between the default mailbox and a toast followed by the security screen.
 */
package co.misazo.app

import android.widget.Toast
import co.silento.chat.R
import java.io.Serializable
import java.util.function.Consumer

class BulkSeenOrPassphraseConsumer(
    val activity: MainActivity,
    val payload: Serializable,
    val flag: Boolean,
    val id: Int,
) : Consumer<Any?> {
    override fun accept(item: Any?) {
        when (id) {
            0 -> {
                this@BulkSeenOrPassphraseConsumer.activity.clearSelectionState()
                this@BulkSeenOrPassphraseConsumer.activity.showMailbox(activity.currentMailbox, false, false)
                // The screen is redrawn without the selection before the background thread starts,
                // so the list refreshes without waiting for that thread.
                Thread(MainActivityAction(this@BulkSeenOrPassphraseConsumer.activity, payload as ArrayList<*>, flag, 0), "keymail-bulk-seen").start()
                return
            }
            else -> {
                val code = payload as String
                this@BulkSeenOrPassphraseConsumer.activity.setPassphraseSetFlag(code, true)
                // A false flag leaves the user on the security screen with a reminder about the
                // backup code.
                if (flag) {
                    this@BulkSeenOrPassphraseConsumer.activity.showDefaultMailbox()
                } else {
                    Toast.makeText(this@BulkSeenOrPassphraseConsumer.activity, this@BulkSeenOrPassphraseConsumer.activity.getString(R.string.km_passphrase_set_unlock_backup_code), Toast.LENGTH_LONG).show()
                    this@BulkSeenOrPassphraseConsumer.activity.showSecurity()
                }
                return
            }
        }
    }
}
