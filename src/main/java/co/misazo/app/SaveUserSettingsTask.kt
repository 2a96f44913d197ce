/*
 * Sends the user's display name, signature and auto-responder settings to the server as one PUT,
 * then returns a UserSettings built from the same inputs. The returned object copies the
 * constructor arguments rather than reading anything from the response. Any exception from the
 * request leaves run() before that object is created.
 */
package co.misazo.app

import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.UnknownHostException

import org.json.JSONException

/** Saves the profile and auto-responder settings and returns them as UserSettings. */
class SaveUserSettingsTask(
    private val activity: MainActivity,
    private val displayName: String,
    private val signature: String,
    private val autoResponderEnabled: Boolean,
    private val autoResponderSubject: String,
    private val autoResponderMessage: String,
) : MainActivity.ThrowingTask {

    @Throws(UnsupportedEncodingException::class, MalformedURLException::class, ProtocolException::class, UnknownHostException::class, JSONException::class)
    override fun run(): Any {
        // Auto-responder fields are nested under an "autoResponder" object, while name and
        // signature stay at the top level.
        val payload = JSONObject()
            .put("displayName", displayName)
            .put("signature", signature)
            .put("autoResponder", JSONObject()
                .put("enabled", autoResponderEnabled)
                .put("subject", autoResponderSubject)
                .put("message", autoResponderMessage))
        // The response is not read, so the returned settings reflect only what was sent.
        activity.api.request("PUT", "/api/settings", payload)
        return NativeModels.UserSettings().also { settings ->
            settings.displayName = displayName
            settings.signature = signature
            settings.autoResponderEnabled = autoResponderEnabled
            settings.autoResponderSubject = autoResponderSubject
            settings.autoResponderMessage = autoResponderMessage
        }
    }
}
