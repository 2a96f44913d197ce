/*
 * Submits either the backup code (classId 0) or the passphrase (any other classId) for an
 * activation result. It hides the keyboard first and then runs a modal RecoveryTask.
 */
package co.misazo.app

import android.view.View
import android.widget.EditText

import co.misazo.app.provisioning.ProvisioningModels

class UnlockClickListener(
    private val activity: MainActivity,
    private val text: EditText,
    private val result: ProvisioningModels.ActivationResult,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                // The backup code is trimmed, and its task runs in mode 1 with a ResultCallback
                // that also receives the activation result.
                val backupCode = text.text.toString().trim()
                activity.hideKeyboard(text)
                activity.runModalTask(
                    "Restoring mailbox",
                    "Checking your backup code...",
                    "Mailbox not restored",
                    "Back to backup code",
                    ModalBackAction(0, activity),
                    RecoveryTask(activity, result, backupCode, 1),
                    ResultCallback(activity, 4, result)
                )
            }
            else -> {
                // The passphrase is passed untrimmed, unlike the backup code, so leading and
                // trailing spaces count, and its task runs in mode 0.
                val passphrase = text.text.toString()
                activity.hideKeyboard(text)
                activity.runModalTask(
                    "Unlocking mailbox",
                    "Checking your passphrase...",
                    "Mailbox not unlocked",
                    "Back to passphrase",
                    ModalBackAction(0, activity),
                    RecoveryTask(activity, result, passphrase, 0),
                    MainActivityConsumer(activity, 17)
                )
            }
        }
    }
}
