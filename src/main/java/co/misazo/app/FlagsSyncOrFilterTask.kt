package co.misazo.app

import android.widget.Spinner

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.UnknownHostException

import org.json.JSONException
import org.json.JSONObject

/**
 * Background task. Selector 0 syncs a message's seen and starred flags; any other value creates a
 * filter on the server.
 */
class FlagsSyncOrFilterTask : MainActivity.ThrowingTask {
	private val `$contains`: String?
	private val activity: MainActivity
	private val `$plaintext`: Any?
	private val `$folder`: Any?
	private val `$r8$classId`: Int
	private val `$action`: Any?

	constructor(mainActivity: MainActivity, obj: Any?, str: String?, obj2: Any?, obj3: Any?, i: Int) {
		`$r8$classId` = i
		activity = mainActivity
		`$plaintext` = obj
		`$contains` = str
		`$action` = obj2
		`$folder` = obj3
	}

	@Throws(
		ApiClient.ApiException::class,
		UnsupportedEncodingException::class,
		MalformedURLException::class,
		ProtocolException::class,
		UnknownHostException::class,
		JSONException::class,
	)
	public override fun run(): Any? {
		when (`$r8$classId`) {
			0 -> {
				val messageEnvelope: NativeModels.MessageEnvelope = `$plaintext` as NativeModels.MessageEnvelope
				val seen = `$action` as Boolean?
				val starred = `$folder` as Boolean?
				val id = messageEnvelope.id
				// The server is contacted only for messages it still holds.
				if (this.activity.localMail.serverResident(this.activity.session!!.method as String?, id)) {
					try {
						this.activity.api.updateMessage(messageEnvelope.id, this.`$contains`, seen, starred)
					} catch (exc2: ApiClient.ApiException) {
						// A 404 means the server copy is gone, so the message is marked removed
						// and the task continues. Any other status propagates.
						if (exc2.statusCode != 404) {
							throw exc2
						}
						this.activity.localMail.markServerRemoved(this.activity.session!!.method as String?, MainActivity.singleton(id))
					}
				}
				val mailStore = this.activity.localMail
				val session = this.activity.session!!
				// The local store is updated in every case, including after a 404 and for messages
				// never held on the server.
				mailStore.updateMessage(session.method as String?, session.tags as String?, messageEnvelope.id, this.`$contains`, seen, starred, null as String?, false)
				return null
			}

			else -> {
				val selectedItemPosition: Any? = (`$plaintext` as Spinner).selectedItemPosition
				// Spinner position 1 filters on subject. Every other position, including no
				// selection, filters on sender.
				val str3 = if (selectedItemPosition is Int && (selectedItemPosition as Int).toInt() == 1) "subject" else "from"
				val put: JSONObject = JSONObject().put("field", str3).put("contains", `$contains`).put("action", `$action`)
				// A null or whitespace-only action value is left out of the request.
				val str4 = `$folder` as String?
				if (str4 != null && !str4.trim { it <= ' ' }.isEmpty()) {
					put.put("actionValue", str4)
				}
				val requestJson: JSONObject = this.activity.api.requestJson("POST", "/api/filters", put)
				val filter: NativeModels.Filter = NativeModels.Filter()
				// The id is required, and getString throws JSONException without it. The other
				// fields fall back to the values sent.
				filter.id = requestJson.getString("id")
				filter.field = requestJson.optString("field", str3)
				filter.contains = requestJson.optString("contains", this.`$contains`)
				filter.action = requestJson.optString("action", `$action` as String?)
				filter.actionValue = requestJson.optString("actionValue", str4 ?: "")
				return filter
			}
		}
	}
}
