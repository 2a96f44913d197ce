/*
 * Runs one of two background jobs, chosen by classId. Selector 0 encrypts a subject and body with
 * the compose password through the PGP bridge. It then posts the armored text with the recipient,
 * the expiry days and an optional hint, and returns the link and delivery result. Any other
 * selector pins a contact key: it resolves the address, reads the key's fingerprint, posts the
 * pin, and returns a Contact filled from the reply with local fallbacks.
 */
package co.misazo.app

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

import org.json.JSONException
import org.json.JSONObject

class SecureLinkOrPinTask : MainActivity.ThrowingTask {
    private val activity: MainActivity
    private val arg1: String?
    private val classId: Int
    private val arg2: String?
    private val arg3: String?

    constructor(mainActivity: MainActivity, str: String?, str2: String?, str3: String?, i: Int) {
        classId = i
        activity = mainActivity
        arg1 = str
        arg2 = str2
        arg3 = str3
    }

    @Throws(
        IOException::class,
        InterruptedException::class,
        ExecutionException::class,
        TimeoutException::class,
        JSONException::class,
    )
    public override fun run(): Any? {
        when (classId) {
            0 -> {
                // The sender is the session address and sentAt is the current time in ISO form; a
                // bridge reply without armored throws JSONException.
                val armored: String =
                    activity.pgp.callBridge(
                        "encryptWithPasswordJson",
                        JSONObject()
                            .put("from", activity.session!!.address)
                            .put("subject", arg1 as Any?)
                            .put("body", arg2 as Any?)
                            .put("sentAt", MainActivity.isoFromMillis(System.currentTimeMillis()) as Any?)
                            .toString(),
                        activity.composeOutsidePassword,
                    ).getString("armored")
                // Progress is reported between encryption and upload, so the user sees the send
                // stage.
                activity.updateOperationProgress("Sending the secure link...")
                val response: NativeModels.OutsideMessageResponse =
                    NativeModels.OutsideMessageResponse()
                val composeOutsideHint = activity.composeOutsideHint
                val request: JSONObject =
                    JSONObject()
                        .put("to", arg3 as Any?)
                        .put("ciphertext", armored as Any)
                        .put(
                            "expiresInDays",
                            activity.composeOutsideExpiryDays as Any,
                        )
                // A null or blank hint is omitted; any other hint is sent trimmed.
                if (composeOutsideHint != null && !composeOutsideHint.trim { it <= ' ' }.isEmpty()) {
                    request.put("hint", composeOutsideHint.trim { it <= ' ' })
                }
                val requestJson: JSONObject =
                    activity.api.requestJson(
                        "POST",
                        "/api/outside",
                        request,
                    )
                requestJson.optString("id", "")
                response.link = requestJson.optString("link", "")
                // A missing link becomes an empty string, and a missing delivery defaults to
                // stored.
                response.delivery = requestJson.optString("delivery", "stored")
                return response
            }

            else -> {
                // An empty address falls back to the one inside the key, which arrives in arg2.
                // arg1 must not be null.
                val str2: String =
                    if (arg1!!.isEmpty()) {
                        activity.pgp.callBridge("keyInfoJson", arg2)
                            .optString("address", "")
                    } else {
                        arg1
                    }
                // Thrown when both the typed address and the key's own address are empty.
                if (str2.isEmpty()) {
                    throw IllegalArgumentException("Enter the contact email address. This key has no address.")
                }
                // The key text is passed as UTF-8 bytes, and its fingerprint is both sent with the
                // pin and used as a fallback.
                val keyInfo =
                    activity.pgp.keyInfo(arg2!!.toByteArray(StandardCharsets.UTF_8))
                val fingerprint: String? = keyInfo.fingerprint
                // The pin is sent with source manual, and the reply must contain a pinned object
                // or getJSONObject throws.
                val jSONObject: JSONObject =
                    activity.api.pinContact(
                        str2,
                        fingerprint,
                        arg2,
                        "manual",
                        arg3,
                    ).getJSONObject("pinned")
                val contact: NativeModels.Contact = NativeModels.Contact()
                contact.contactAddress = jSONObject.optString("contactAddress", str2)
                contact.name = jSONObject.optString("name", arg3 ?: "")
                contact.fingerprint = jSONObject.optString("fingerprint", fingerprint)
                // A missing trust defaults to tofu, and a missing name falls back to the given
                // name or to empty text.
                contact.trust = jSONObject.optString("trust", "tofu")
                contact.source = jSONObject.optString("source", "manual")
                contact.pinnedAt = jSONObject.optString("pinnedAt", "")
                return contact
            }
        }
    }
}
