package co.misazo.app

import android.util.Base64

import co.misazo.app.provisioning.ProvisioningModels.ActivationResult
import co.misazo.app.provisioning.ProvisioningModels.Session

import java.nio.charset.StandardCharsets
import java.util.Arrays



import org.json.JSONObject

/**
 * Opens an existing mailbox from its activation result, either with the
 * mailbox passphrase (task 0) or with a backup code (any other task).
 *
 * The derived wrap key is checked against the encrypted private key; when
 * the activation result lacks key material it is re-read from
 * /provision/recover.
 *
 * @param secret   the passphrase or the backup code.
 * @return the stored Session, or null after a warning.
 */
internal class RecoveryTask(
    private val activity: MainActivity,
    private val result: ActivationResult,
    private val secret: String?,
    private val task: Int
) :
    MainActivity.ThrowingTask {
    @Throws(Exception::class)
    override fun run(): Any? {
        when (task) {
            0 -> {
                val provisioner: Provisioner = activity.provisioner
                val chars: CharArray = if (secret == null) CharArray(0) else secret.toCharArray()
                var passphraseWrappedKey: String? = result.passphraseWrappedKey
                var passSalt: String? = result.passSalt
                var privateKeyA: String? = result.encryptedPrivateKey
                var publicKey: String? = result.publicKey
                // The re-read happens when either the private key or the wrapped key is missing.
                // An empty passSalt alone does not trigger it.
                if (privateKeyA == null || privateKeyA.isEmpty() ||
                    passphraseWrappedKey == null || passphraseWrappedKey.isEmpty()
                ) {
                    val recovered: JSONObject = provisioner.http(
                        "POST", "/provision/recover", result.deviceSessionToken,
                        JSONObject()
                    )
                    privateKeyA = recovered.optString("encryptedPrivateKey", privateKeyA)
                    publicKey = recovered.optString("publicKey", publicKey)
                    // The isNull guard keeps the earlier value on an explicit JSON null, which
                    // optString would turn into the text "null".
                    if (!recovered.isNull("passphraseWrappedKey")) {
                        passphraseWrappedKey =
                            recovered.optString("passphraseWrappedKey", passphraseWrappedKey)
                    }
                    if (!recovered.isNull("passSalt")) {
                        passSalt = recovered.optString("passSalt", passSalt)
                    }
                }
                if (passphraseWrappedKey == null || passphraseWrappedKey.isEmpty() || passSalt == null || passSalt.isEmpty()) {
                    throw IllegalStateException("No passphrase is set for this mailbox \u2014 use your backup code.")
                }
                val wrapKey: ByteArray
                try {
                    // Any unwrapping failure is reported as a wrong passphrase. The finally block
                    // wipes the passphrase characters in every case.
                    wrapKey = SecureKdf.open(chars, passSalt, passphraseWrappedKey)
                } catch (e: Exception) {
                    throw IllegalArgumentException("Wrong passphrase \u2014 could not unlock your mail.")
                } finally {
                    Arrays.fill(chars, 0.toChar())
                }
                val wrapKeyB64: String? = Base64.encodeToString(wrapKey, Base64.NO_WRAP)
                // Fails when the wrap key cannot open the private key.
                try {
                    (provisioner.source as OpenPgpService).rewrapPrivateKey(
                        wrapKeyB64, wrapKeyB64,
                        privateKeyA!!.toByteArray(StandardCharsets.UTF_8)
                    )
                } catch (e: Exception) {
                    throw IllegalArgumentException("Wrong passphrase \u2014 could not unlock your mail.")
                }
                // The session is built and saved only after the wrap key has opened the private
                // key. The session holds the raw key bytes, not the Base64 form.
                val session: Session = Session()
                session.address = result.address
                session.deviceSessionToken = result.deviceSessionToken
                session.publicKey = publicKey
                session.encryptedPrivateKey = privateKeyA
                session.wrapKey = wrapKey
                val pqcP: Boolean = result.pqc
                (provisioner.sink as KeystoreStore)
                    .save(
                        session.address,
                        session.deviceSessionToken,
                        wrapKey,
                        publicKey,
                        privateKeyA,
                        pqcP
                    )
                return session
            }

            else -> {
                val provisioner: Provisioner = activity.provisioner
                // Only leading and trailing chars up to space are trimmed. Inner whitespace stays
                // in the code passed to deriveRawWrapKey, while the length check ignores it: "ABCD
                // EFG" counts 7 and is rejected.
                val trimmed: String = if (secret == null) "" else secret.trim { it <= ' ' }
                // A backup code needs at least eight characters besides whitespace.
                if (trimmed.replace("\\s".toRegex(), "").length < 8) {
                    throw IllegalArgumentException("That backup code looks too short.")
                }

                // Re-read the server-held key material if the activation result
                // didn't carry it.
                var wrapSalt: String? = result.wrapSalt
                var privateKeyB: String? = result.encryptedPrivateKey
                var publicKeyB: String? = result.publicKey
                // Unlike task 0, only a missing private key triggers the re-read. Absent fields
                // then become "" instead of keeping earlier values, except wrapSalt.
                if (privateKeyB == null || privateKeyB.isEmpty()) {
                    val recovered: JSONObject = provisioner.http(
                        "POST", "/provision/recover", result.deviceSessionToken,
                        JSONObject()
                    )
                    privateKeyB = recovered.optString("encryptedPrivateKey", "")
                    publicKeyB = recovered.optString("publicKey", "")
                    wrapSalt = recovered.optString("wrapSalt", wrapSalt)
                }
                // Backup codes derive the key from wrapSalt directly, without passSalt or a
                // wrapped key.
                val wrapKeyB: ByteArray = Provisioner.deriveRawWrapKey(trimmed, wrapSalt)
                val wrapKeyB64B: String? =
                    Base64.encodeToString(wrapKeyB, Base64.NO_WRAP)
                // Fails when the derived key cannot open the private key.
                try {
                    (provisioner.source as OpenPgpService).rewrapPrivateKey(
                        wrapKeyB64B, wrapKeyB64B,
                        privateKeyB!!.toByteArray(StandardCharsets.UTF_8)
                    )
                } catch (e: Exception) {
                    throw IllegalArgumentException("Wrong backup code \u2014 could not unlock your mail.")
                }
                val sessionB: Session = Session()
                sessionB.address = result.address
                sessionB.deviceSessionToken = result.deviceSessionToken
                sessionB.publicKey = publicKeyB
                sessionB.encryptedPrivateKey = privateKeyB
                sessionB.wrapKey = wrapKeyB
                val pqcB: Boolean = result.pqc
                (provisioner.sink as KeystoreStore)
                    .save(
                        sessionB.address,
                        sessionB.deviceSessionToken,
                        wrapKeyB,
                        publicKeyB,
                        privateKeyB,
                        pqcB
                    )
                return sessionB
            }
        }
    }
}
