package co.misazo.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

internal class ApiFetchTask(
    private val client: ApiClient,
    private val classId: Int
) : MainActivity.ThrowingTask {
    /**
     * classId picks the endpoint and the result type, so the caller must cast to match; any value
     * above 7 fetches alias domains.
     */
    override fun run(): Any? = when (classId) {
            0 -> {
                val o = client.get("/api/usage")
                val usage = NativeModels.Usage()
                // Missing usage fields default to 0 bytes and plan "free".
                usage.usedBytes = o.optLong("usedBytes", 0L)
                usage.quotaBytes = o.optLong("quotaBytes", 0L)
                usage.plan = o.optString("plan", "free")
                usage
            }
            1 -> {
                val o = client.get("/api/2fa/status")
                val status = NativeModels.TwoFactorStatus()
                status.enabled = o.optBoolean("enabled", false)
                status
            }
            2 -> client.folders()
            3 -> {
                // Contacts arrive as a bare JSON array, so the raw body is parsed here; a
                // malformed body throws JSONException.
                val arr = JSONArray(client.request("GET", "/api/contacts", null))
                val out = ArrayList<NativeModels.Contact>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val c = NativeModels.Contact()
                    c.contactAddress = o.optString("contactAddress", "")
                    c.name = o.optString("name", "")
                    c.fingerprint = o.optString("fingerprint", "")
                    // A contact without a trust value is treated as "unverified"; other missing
                    // fields become empty strings.
                    c.trust = o.optString("trust", "unverified")
                    c.source = o.optString("source", "")
                    c.pinnedAt = o.optString("pinnedAt", "")
                    out.add(c)
                }
                out
            }
            4 -> client.labels()
            5 -> {
                val arr = JSONArray(client.request("GET", "/api/aliases", null))
                val out = ArrayList<NativeModels.Alias>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val a = NativeModels.Alias()
                    // id is required: getString throws JSONException when it is absent, failing
                    // the whole list, while other fields fall back to defaults.
                    a.id = o.getString("id")
                    a.address = o.optString("address", "")
                    a.domain = o.optString("domain", "")
                    a.catchAll = o.optBoolean("isCatchAll", false)
                    a.hasKey = o.optBoolean("hasKey", false)
                    a.createdAt = o.optString("createdAt", "")
                    out.add(a)
                }
                out
            }
            6 -> {
                val arr = JSONArray(client.request("GET", "/api/scheduled", null))
                val out = ArrayList<NativeModels.ScheduledMessage>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val m = NativeModels.ScheduledMessage()
                    // As with aliases, a missing id fails the whole list; a missing subject reads
                    // "(no subject)".
                    m.id = o.getString("id")
                    m.subject = o.optString("subject", "(no subject)")
                    m.sendAt = o.optString("sendAt", "")
                    m.createdAt = o.optString("createdAt", "")
                    // "to" is optional; without it the message keeps an unchanged recipient list.
                    val to = o.optJSONArray("to")
                    if (to != null) for (j in 0 until to.length()) m.to.add(to.optString(j))
                    out.add(m)
                }
                out
            }
            7 -> {
                // POST with an empty JSON body; a missing secret or otpauth URL comes back as an
                // empty string.
                val o = client.requestJson("POST", "/api/2fa/setup", JSONObject())
                val setup = NativeModels.TwoFactorSetup()
                setup.secret = o.optString("secret", "")
                setup.otpauthUrl = o.optString("otpauthUrl", "")
                setup
            }
            else -> client.aliasDomains()
        }
}
