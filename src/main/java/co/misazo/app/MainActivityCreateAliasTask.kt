/*
 * Creates a mail alias on the server and returns its provisioned key wrapped in a
 * MainActivityCreateAliasResult. If generateKeys is set, it first builds an identity for the alias
 * address from the session wrap key. It then sends the key parts in the POST /api/aliases body.
 * The same parts, together with the address the server returns, fill the AliasKey.
 */
package co.misazo.app

import android.os.Looper
import org.json.JSONObject

class MainActivityCreateAliasTask(
	private val activity: MainActivity,
	private val generateKeys: Boolean,
	private val localPart: String?,
	private val domain: String?,
	private val catchAll: Boolean
) : MainActivity.ThrowingTask {

	override fun run(): Any? {
		val key: NativeModels.DraftBlob?
		if (generateKeys) {
			val pgp = activity.pgp
			val address = localPart + "@" + domain
			// session must be non-null whenever generateKeys is set, or the !! throws.
			val tags = activity.session!!.wrapKey
			val sessionKeyInfo = activity.sessionKeyInfo
			// Uses the cached session key info, or looks it up only when off the main thread.
			val postQuantum: Boolean
			if (sessionKeyInfo != null) {
				postQuantum = sessionKeyInfo.postQuantum
			} else if (Looper.myLooper() !== Looper.getMainLooper()) {
				postQuantum = try {
					val session = activity.session
					if (session != null) {
						val info = activity.pgp.keyInfo(session.publicKeyBytes())
						// The info is cached only if the session was not replaced during the
						// lookup, so a newer session never gets the old key's info.
						if (activity.session === session) {
							activity.sessionKeyInfo = info
						}
						info.postQuantum
					} else {
						false
					}
				} catch (e: Exception) {
					false
				}
			} else {
				postQuantum = false
			}
			key = pgp.generateIdentity(address, tags, postQuantum)
		} else {
			key = null
		}
		val api = activity.api
		val request = JSONObject()
				.put("domain", domain)
				.put("catchAll", catchAll)
		// A catch-all alias is sent without a local part.
		if (!catchAll) {
			request.put("localpart", localPart)
		}
		if (key != null) {
			// The DraftBlob fields map as follows: subject is the armored public key, blob is the
			// fingerprint, and id is the encrypted private key.
			request.put("publicKeyArmored", key.subject)
					.put("fingerprint", key.blob)
					.put("encryptedPrivateKeyArmored", key.id)
		}
		val response: JSONObject = api.requestJson("POST", "/api/aliases", request)
		response.getString("id")
		val aliasAddress = response.optString("address", "")
		response.optString("domain", domain)
		response.optBoolean("isCatchAll", catchAll)
		response.optBoolean("hasKey", key != null && !catchAll)
		response.optString("createdAt", "")
		// This stays null when no key was generated, so the result then carries no key.
		var provisionedKey: NativeModels.AliasKey? = null
		if (key != null) {
			provisionedKey = NativeModels.AliasKey()
			provisionedKey.address = aliasAddress
			provisionedKey.publicKeyArmored = key.subject
			provisionedKey.encryptedPrivateKeyArmored = key.id
		}
		return MainActivityCreateAliasResult(provisionedKey)
	}
}
