/*
 * Sends one server request for a contact, picked by the selector given at construction. Selector 0
 * deletes the contact. Any other selector posts the contact's fingerprint to its verify endpoint.
 * Both paths return null.
 */
package co.misazo.app

import android.net.Uri

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class ContactServerTask : MainActivity.ThrowingTask {
	private val activity: MainActivity
	private val contact: NativeModels.Contact
	private val classId: Int

	/**
	 * i is the selector, and any value other than 0 means verify.
	 */
	constructor(mainActivity: MainActivity, contact: NativeModels.Contact, i: Int) {
		classId = i
		activity = mainActivity
		this.contact = contact
	}

	@Throws(
		UnsupportedEncodingException::class,
		MalformedURLException::class,
		ProtocolException::class,
		UnknownHostException::class,
		JSONException::class,
	)
	public override fun run(): Any? {
		when (classId) {
			0 -> {
				val api: ApiClient = activity.api
				val contactAddress: String = contact.contactAddress
				api.request("DELETE", "/api/contacts/" + Uri.encode(contactAddress.lowercase(Locale.ROOT)), null)
				return null
			}

			else -> {
				val api2: ApiClient = activity.api
				val contactAddress2: String = contact.contactAddress
				val fingerprint: String? = contact.fingerprint
				// A null fingerprint is still passed, and org.json's put with null drops the key,
				// so the body is then an empty object.
				api2.requestJson("POST", "/api/contacts/" + Uri.encode(contactAddress2.lowercase(Locale.ROOT)) + "/verify", JSONObject().put("fingerprint", fingerprint as Any?))
				return null
			}
		}
	}
}
