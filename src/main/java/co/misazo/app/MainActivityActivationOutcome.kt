/*
 * Activation result: a session and a backup code, either of which may be null.
 */
package co.misazo.app

import co.misazo.app.provisioning.ProvisioningModels

class MainActivityActivationOutcome(
    val session: ProvisioningModels.Session?,
    val backupCode: String?
)
