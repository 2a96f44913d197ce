/*
 * Handles the add-mailbox button (classId 0) and the restore-mailbox button (any other classId).
 * Both read the address through mailboxFormAddress and, when it returns one, run a modal
 * ProvisioningTask whose back action returns to the mailbox screen.
 */
package co.misazo.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner

class MailboxClickListener(
    private val activity: MainActivity,
    private val text: EditText,
    private val list: ArrayList<Any?>,
    private val spinner: Spinner,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                // A null result means the form gave no address and nothing runs; otherwise index 0
                // holds the local part and index 1 the domain.
                val address = activity.mailboxFormAddress(text, list, spinner, "Mailbox not added")
                if (address != null) {
                    val localPart = address[0]
                    val domain = address[1]
                    activity.runModalTask(
                        "Adding mailbox",
                        "Creating $localPart@$domain...",
                        "Mailbox not added",
                        "Back to mailbox",
                        ModalBackAction(0, activity),
                        ProvisioningTask(activity, localPart, domain, 0),
                        MainActivityConsumer(activity, 16)
                    )
                }
            }
            else -> {
                val address = activity.mailboxFormAddress(text, list, spinner, "Mailbox not restored")
                if (address != null) {
                    val localPart = address[0]
                    val domain = address[1]
                    // Restoring follows the same flow as adding, but the task runs in mode 2
                    // instead of mode 0 and its result goes to consumer code 24 instead of 16.
                    activity.runModalTask(
                        "Restoring mailbox",
                        "Requesting a secure restore for $localPart@$domain...",
                        "Mailbox not restored",
                        "Back to mailbox",
                        ModalBackAction(0, activity),
                        ProvisioningTask(activity, localPart, domain, 2),
                        MainActivityConsumer(activity, 24)
                    )
                }
            }
        }
    }
}
