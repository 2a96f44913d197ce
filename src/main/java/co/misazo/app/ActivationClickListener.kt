/*
 * Routes a tap on an activation result to passphrase unlock when classId is 0, or to backup-code
 * entry for any other classId, passing the same result along.
 */
package co.misazo.app

import android.view.View

import co.misazo.app.provisioning.ProvisioningModels

class ActivationClickListener(
    private val activity: MainActivity,
    private val result: ProvisioningModels.ActivationResult,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                activity.showPassphraseUnlock(result)
            }
            else -> {
                activity.showBackupCodeEntry(result)
            }
        }
    }
}
