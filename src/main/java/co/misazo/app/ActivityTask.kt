/*
 * Runs one background operation picked by kind, using the string s as its single input:
 * activation, opening a draft, setting a passphrase, switching account, creating a label or
 * folder, or disabling or enabling two-factor. Every branch reads shared objects from the
 * activity, such as session, localMail, provisioner and api. The value of run is the operation's
 * result, or null where nothing is returned. Kinds 1 and 2 need an unlocked session, because the
 * session and its wrap key must be present.
 */
package co.misazo.app

import androidx.security.crypto.EncryptedSharedPreferences
import co.misazo.app.provisioning.ProvisioningModels
import org.json.JSONObject
import java.util.Arrays

class ActivityTask(private val activity: MainActivity, private val s: String, private val kind: Int) : MainActivity.ThrowingTask {
    override fun run(): Any? = when (kind) {
        0 -> activity.provisioner.activate(s)
        // Looks up the draft locally first. If it is missing, drafts are synced from the server
        // and the lookup runs once more; a second miss throws.
        1 -> {
            val draft = activity.localMail.draft(activity.session!!.address, activity.session!!.wrapKey, s) ?: run { activity.syncDraftsFromServer(); activity.localMail.draft(activity.session!!.address, activity.session!!.wrapKey, s) }
            if (draft != null) {
                // The draft blob is decrypted with the session's secret keys and wrap key, and its
                // plaintext is a JSON object of compose fields.
                val payload = activity.pgp.callBridge("decryptMessageWithKeysJson", draft.blob, OpenPgpService.privateKeysJson(activity.session!!.secretKeyBytesList()), activity.session!!.wrapKey, "").getString("plaintext")
                val parsed = JSONObject(payload)
                // Fields missing from the JSON fall back to defaults: from becomes the session
                // address, subject becomes the draft's stored subject, and every other field
                // becomes empty.
                MainActivityDraftContent().apply { from = ""; to = ""; cc = ""; bcc = ""; subject = ""; body = ""; id = draft.id; from = parsed.optString("from", activity.session!!.address); to = parsed.optString("to", ""); cc = parsed.optString("cc", ""); bcc = parsed.optString("bcc", ""); subject = parsed.optString("subject", draft.subject); body = parsed.optString("body", "") }
            } else {
                throw IllegalStateException("This draft is no longer available.")
                null
            }
        }
        2 -> {
            val sink = activity.provisioner.sink as KeystoreStore
            val messageKey = s.toCharArray()
            val wrapKey = sink.rawWrapKey()
            // The finally block zeroes the passphrase characters and the raw wrap key even when
            // seal or the POST throws.
            if (wrapKey == null || wrapKey.isEmpty()) throw IllegalStateException("Unlock your mailbox before setting a passphrase.") else try {
                val kit = SecureKdf.seal(messageKey, wrapKey)
                activity.provisioner.http("POST", "/provision/set-passphrase", sink.token(), JSONObject().put("passphraseWrappedKey", kit.token).put("passSalt", kit.baseUrl))
            } finally { Arrays.fill(messageKey, '\u0000'); Arrays.fill(wrapKey, 0) }
            null
        }
        3 -> {
            val sink = activity.provisioner.sink as KeystoreStore
            val roster = sink.roster()
            val prefs = sink.prefs as EncryptedSharedPreferences
            // Accounts not in the roster are ignored, and the result is null.
            if (roster.contains(s)) {
                // The current account is written before the Session is built, because the Session
                // reads sink.current().
                prefs.edit().putString("current_account", s).apply()
                // pqc defaults to true when no flag is stored for the account.
                ProvisioningModels.Session().apply { address = sink.current(); deviceSessionToken = sink.token(); publicKey = prefs.getString(KeystoreStore.pk(sink.current(), "public_key_armored"), ""); encryptedPrivateKey = sink.open(prefs.getString(KeystoreStore.pk(sink.current(), "encrypted_private_key_armored"), "")); wrapKey = sink.rawWrapKey(); pqc = prefs.getBoolean(KeystoreStore.pk(sink.current(), "pqc"), true) }
            } else null
        }
        4 -> {
            val colors = arrayOf("#2563EB", "#e0567e", "#2fb887", "#e0913a", "#3a8ede", "#9b59b6", "#16a3a3")
            // Stable colour choice from the label name's hash
            val hash = s.fold(0) { acc, ch -> 0x7fff_ffff and (acc * 31 + ch.code) }
            // The server's colour wins. The colour that was sent is used only when the response
            // has none.
            NativeModels.Label().apply { val color = colors[hash % colors.size]; val response = activity.api.requestJson("POST", "/api/labels", JSONObject().put("name", s).put("color", color)); id = response.getString("id"); name = response.optString("name", ""); this.color = response.optString("color", color) }
        }
        5 -> NativeModels.MailFolder().apply { val response = activity.api.requestJson("POST", "/api/folders", JSONObject().put("name", s)); id = response.getString("id"); name = response.optString("name", "") }
        6 -> { activity.api.requestJson("POST", "/api/2fa/disable", JSONObject().put("code", s)); null }
        else -> NativeModels.TwoFactorEnableResponse().apply { val response = activity.api.requestJson("POST", "/api/2fa/enable", JSONObject().put("code", s)); ApiClient.addStrings(response.optJSONArray("recoveryCodes"), recoveryCodes) }
    }
}
