package co.misazo.app

import co.misazo.app.provisioning.ProvisioningModels.ActivationResult
import co.misazo.app.provisioning.ProvisioningModels.Session

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody


import org.json.JSONException
import org.json.JSONObject

/**
 * task 0 claims a new mailbox, 1 runs provisionOneTouch, and any other value restores an existing
 * one. A null result means the step stopped after passing a message to one of the helper calls.
 */
internal class ProvisioningTask(
    private val activity: MainActivity,
    private val localPart: String?,
    private val domain: String,
    private val task: Int
) :
    MainActivity.ThrowingTask {
    @Throws(Exception::class)
    override fun run(): Any? {
        when (task) {
            0 -> {
                val provisioner: Provisioner = activity.provisioner
                val serverToken: String =
                    (provisioner.sink as KeystoreStore).token()
                // An empty server token means no mailbox is signed in, and the self-service
                // request needs that token.
                if (serverToken.isEmpty()) {
                    throw IllegalStateException("Sign in to a mailbox first.")
                }
                val activationInit: JSONObject = provisioner
                    .http(
                        "POST",
                        "/provision/self-service",
                        serverToken,
                        JSONObject()
                            .put("localpart", localPart)
                            .put("domain", domain)
                    )
                // The "" default makes a missing token empty, which is treated as a server error.
                val activationToken: String? = activationInit.optString("activationToken", "")
                if (activationToken!!.isEmpty()) {
                    throw Exception("Server did not return an activation token.")
                }
                activity.updateOperationProgress("Activating the mailbox on this device...")
                val result: ActivationResult = activity.provisioner
                    .activate(activationToken)
                // Status "existing" means the mailbox already has keys. Claiming it here is
                // refused and null is returned.
                if ("existing" != result.status) {
                    // A new mailbox gets a fresh keypair generated on this device.
                    activity.updateOperationProgress("Generating encryption keys on this device...")
                    val outcome: MainActivityActivationOutcome = activity.provisioner
                        .completeNewAccount(result)
                    activity.updateOperationProgress("Finishing mailbox setup...")
                    // The session and the backup code come in the outcome that
                    // completeNewAccount returns.
                    return outcome
                } else {
                    throw IllegalStateException("This mailbox already has encryption keys. Add it with an activation code instead.")
                }
            }

            1 -> {
                return provisionOneTouch()
            }
        }
        return restoreExistingAlias(localPart, domain)
    }

    /**
     * Keymail Zero-Touch mailbox claim: POSTs the requested address to
     * /api/v1/keymail/provision and returns the activation token it hands back.
     */
    @Throws(Exception::class)
    private fun provisionOneTouch(): Any? {
        val body: JSONObject? = JSONObject()
        try {
            // localpart is sent only when non-empty; domain is always sent. A JSON encoding
            // failure is reported as "encode_failed" and returns null.
            if (localPart != null && !localPart.isEmpty()) {
                body!!.put("localpart", localPart)
            }
            body!!.put("domain", domain)
        } catch (error: JSONException) {
            throw IllegalStateException("encode_failed", error)
        }
        val request: Request.Builder = Request.Builder()
            .url(KeymailZeroTouch.url(activity, "/api/v1/keymail/provision"))
            .method("POST", body.toString().toRequestBody(KeymailZeroTouch.JSON))
        val response: JSONObject = KeymailZeroTouch.send(activity, request)
        val activationToken: String? =
            response.optString("activationToken", "")
        if (!activationToken!!.isEmpty()) {
            response.optString("address", "")
            response.optString("server", "")
            return KeymailZeroTouch.Provisioned(activationToken)
        }
        throw IllegalStateException("no_activation_token")
    }

    /**
     * Requests a restore token for another mailbox with the current mailbox's
     * token and activates it; only mailboxes that already have keys are restored.
     */
    private fun restoreExistingAlias(localPart: String?, domain: String): Any? {
        val provisioner: Provisioner = activity.provisioner
        val serverToken: String =
            (provisioner.sink as KeystoreStore).token()
        // Restoring is authorized with the token of a mailbox that is already open.
        if (serverToken.isEmpty()) {
            throw IllegalStateException("Open one of your mailboxes before restoring another.")
        }
        val init: JSONObject = provisioner.http(
            "POST", "/provision/self-service/restore", serverToken,
            JSONObject().put("localpart", localPart).put("domain", domain)
        )
        val activationToken: String? = init.optString("activationToken", "")
        if (activationToken!!.isEmpty()) {
            throw Exception("The server did not return a restore code.")
        }
        activity.updateOperationProgress("Loading the encrypted mailbox keys...")
        val result: ActivationResult = activity.provisioner.activate(activationToken)
        // This is the reverse of task 0's check: only "existing" mailboxes, which already hold
        // keys, are restored. The ActivationResult itself is returned.
        if ("existing" != result.status) {
            throw IllegalStateException("This mailbox is not ready to restore. Ask your provider for an activation code.")
        }
        return result
    }
}
