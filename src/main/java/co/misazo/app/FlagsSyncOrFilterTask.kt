/*
 * Runs one of two background jobs, chosen by classId. Selector 0 pushes a message's state text and
 * its seen and starred flags to the server if the server still holds the message, then writes the
 * same change to the local mail store. Any other selector builds a filter rule from a spinner, the
 * text, an action and an optional action value. It posts the rule and returns a Filter built from
 * the reply, falling back to the values that were sent.
 */
package co.misazo.app

import android.widget.Spinner

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.UnknownHostException

import org.json.JSONException
import org.json.JSONObject

class FlagsSyncOrFilterTask : MainActivity.ThrowingTask {
	private val text: String?
	private val activity: MainActivity
	private val target: Any?
	private val arg2: Any?
	private val classId: Int
	private val arg1: Any?

	constructor(mainActivity: MainActivity, obj: Any?, str: String?, obj2: Any?, obj3: Any?, i: Int) {
		classId = i
		activity = mainActivity
		target = obj
		text = str
		arg1 = obj2
		arg2 = obj3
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
		when (classId) {
			0 -> {
				val messageEnvelope: NativeModels.MessageEnvelope = target as NativeModels.MessageEnvelope
				val seen = arg1 as Boolean?
				val starred = arg2 as Boolean?
				val id = messageEnvelope.id
				// Only messages the local store marks as server resident are updated remotely; all
				// others change locally only.
				if (this.activity.localMail.serverResident(this.activity.session!!.address, id)) {
					try {
						this.activity.api.updateMessage(messageEnvelope.id, this.text, seen, starred)
					} catch (exc2: ApiClient.ApiException) {
						// A 404 means the server no longer has the message, so it is marked
						// removed locally and the local update still runs. Any other status aborts
						// before anything is written locally.
						if (exc2.statusCode != 404) {
							throw exc2
						}
						this.activity.localMail.markServerRemoved(this.activity.session!!.address, MainActivity.singleton(id))
					}
				}
				val mailStore = this.activity.localMail
				val session = this.activity.session!!
				// This runs after the server step, so the local write happens only when the remote
				// update succeeded, was skipped, or found the message gone.
				mailStore.updateMessage(session.address, session.wrapKey, messageEnvelope.id, this.text, seen, starred, null as String?, false)
				return null
			}

			else -> {
				val selectedItemPosition: Any? = (target as Spinner).selectedItemPosition
				// Spinner position 1 selects subject, and every other position, 0 included,
				// selects from.
				val str3 = if (selectedItemPosition is Int && (selectedItemPosition as Int).toInt() == 1) "subject" else "from"
				val put: JSONObject = JSONObject().put("field", str3).put("contains", text).put("action", arg1)
				val str4 = arg2 as String?
				if (str4 != null && !str4.trim { it <= ' ' }.isEmpty()) {
					put.put("actionValue", str4)
				}
				val requestJson: JSONObject = this.activity.api.requestJson("POST", "/api/filters", put)
				val filter: NativeModels.Filter = NativeModels.Filter()
				// The reply must contain id, or getString throws JSONException; the other fields
				// fall back to the values that were sent.
				filter.id = requestJson.getString("id")
				filter.field = requestJson.optString("field", str3)
				filter.contains = requestJson.optString("contains", this.text)
				filter.action = requestJson.optString("action", arg1 as String?)
				filter.actionValue = requestJson.optString("actionValue", str4 ?: "")
				return filter
			}
		}
	}
}
