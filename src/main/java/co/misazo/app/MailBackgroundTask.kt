/*
 * Runs one of several background jobs or window-inset adjustments for the mail screens, chosen by
 * the integer id passed at construction. As a task, run returns a result whose type depends on the
 * id: a domain list, filter data, the stored drafts, a saved draft summary, a true flag, or null
 * after a sync or provisioning call. As an insets listener, the same id picks which padding or
 * margin a view gets from the system bar and keyboard insets. Both entry points read and write
 * shared state on the MainActivity passed in, such as the session, the compose fields and the last
 * sync time.
 */
package co.misazo.app

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class MailBackgroundTask(
    private val activity: MainActivity,
    private val id: Int,
) : MainActivity.ThrowingTask, OnApplyWindowInsetsListener {

    /**
     * Each branch is chosen by id; an id with no branch here falls to the else branch, which posts
     * to the provisioning endpoint.
     */
    override fun run(): Any? {
        return when (id) {
            1 -> {
                MainActivity.uniqueAppLockChangeTask(activity)
            }
            2 -> {
                val builder = Request.Builder()
                builder.url(KeymailZeroTouch.url(activity, "/api/v1/keymail/domains"))
                builder.get()
                // The GET for the domain list is sent through KeymailZeroTouch, and its JSON
                // object response is read below.
                val response = KeymailZeroTouch.send(activity, builder)
                val domains = ArrayList<String>()
                // A missing domains array leaves the list empty rather than failing.
                val array = response.optJSONArray("domains")
                if (array != null) {
                    for (index in 0 until array.length()) {
                        domains.add(array.optString(index))
                    }
                }
                // The default domain comes from the response, else the first listed domain, else
                // an empty string; for example, domains [a.com, b.com] with no default key gives
                // a.com.
                val defaultDomain = response.optString("default", if (domains.isEmpty()) "" else domains[0])
                val suggestedLocalpart = response.optString("suggestedLocalpart", "")
                KeymailZeroTouch.Domains(defaultDomain, suggestedLocalpart, domains)
            }
            4 -> {
                activity.syncMailboxFromServer()
                null
            }
            5 -> {
                val appLock = activity.appLock
                val editor = appLock.prefs.edit()
                editor.putString("password_mode", "unique")
                var persisted: Boolean? = null
                // commit writes synchronously and reports whether it succeeded, so a failed write
                // surfaces as an exception instead of a silently unchanged mode; on success the
                // branch returns true.
                if (editor.commit()) {
                    persisted = true
                } else {
                    throw IllegalStateException("could not persist the app password mode")
                }
                persisted
            }
            6 -> {
                val api = activity.api
                val body = api.request("GET", "/api/filters", null)
                // The body is parsed as a JSON array; each entry must have an id, since getString
                // throws when it is missing, while the other fields fall back to from, an empty
                // match text, archive and an empty action value.
                val array = JSONArray(body)
                val filters = ArrayList<NativeModels.Filter>()
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val filter = NativeModels.Filter()
                    filter.id = item.getString("id")
                    filter.field = item.optString("field", "from")
                    filter.contains = item.optString("contains", "")
                    filter.action = item.optString("action", "archive")
                    filter.actionValue = item.optString("actionValue", "")
                    filters.add(filter)
                }
                // Folders and labels are fetched after the filters so one result bundles all
                // three.
                val folders = api.folders()
                val labels = api.labels()
                MainActivityFiltersData(filters, folders, labels)
            }
            7 -> {
                val localMail = activity.localMail
                val session: MailSession = activity.session!!
                // Drafts are read locally with the session's address and wrap key; session must be
                // non-null or the !! throws.
                var drafts = localMail.drafts(session.address as String, session.wrapKey as String)
                // Fall back to the server when nothing is stored locally and the last sync is stale.
                if (drafts.isEmpty() && (activity.lastMailSyncAt == 0L ||
                        SystemClock.elapsedRealtime() - activity.lastMailSyncAt >= 120000L)
                ) {
                    // The stale check uses elapsedRealtime milliseconds: a zero timestamp means no
                    // sync yet, and 120000 is two minutes, so with the last sync 90 seconds ago no
                    // refetch happens even when the list is empty.
                    activity.syncDraftsFromServer()
                    // The timestamp is set only after the sync call returns, so a sync that throws
                    // leaves the old time and the next call tries again.
                    activity.lastMailSyncAt = SystemClock.elapsedRealtime()
                    // The session is read again after the sync rather than reusing the earlier
                    // reference.
                    val refreshedSession: MailSession = activity.session!!
                    drafts = activity.localMail.drafts(refreshedSession.address as String, refreshedSession.wrapKey as String)
                }
                drafts
            }
            8 -> {
                // The compose fields are gathered into one JSON object, which is serialized and
                // encrypted as a whole, so the stored blob holds every header together with the
                // body.
                val draft = JSONObject().put("from", activity.composeFromDraft)
                    .put("to", activity.composeToDraft).put("cc", activity.composeCcDraft)
                    .put("bcc", activity.composeBccDraft).put("subject", activity.composeSubjectDraft)
                    .put("body", activity.composeBodyDraft)
                val pgp = activity.pgp
                // The draft is encrypted to the account's own public key before it is stored.
                val armored = pgp.callBridge(
                    "encryptToJson",
                    draft.toString(),
                    pgp.certificateText(activity.session!!.publicKeyBytes()),
                ).getString("armored")
                // Device-only mode stores the draft locally and never calls the server; otherwise
                // the server returns the id and a copy is kept locally.
                val deviceOnlyMail = activity.deviceOnlyMail()
                val currentDraftId = activity.currentDraftId
                val summary: NativeModels.DraftSummary
                if (deviceOnlyMail) {
                    // A new draft gets a random local-draft- id; one already being edited keeps
                    // its current id, so repeated saves use the same id.
                    val draftId = if (currentDraftId.isEmpty()) "local-draft-" + UUID.randomUUID()
                    else activity.currentDraftId
                    val session: MailSession = activity.session!!
                    summary = activity.localMail.saveDraft(
                        session.address as String, session.wrapKey as String, draftId,
                        activity.composeSubjectDraft, armored, false,
                    )
                } else {
                    // Only reuse the id if the server already knows this draft.
                    val serverId = if (currentDraftId.isNotEmpty() &&
                        activity.localMail.draftServerResident(activity.session!!.address as String, currentDraftId)
                    ) {
                        currentDraftId
                    } else {
                        ""
                    }
                    val api = activity.api
                    val subject = activity.composeSubjectDraft
                    val request = JSONObject().put("subject", subject).put("blob", armored)
                    if (serverId.isNotEmpty()) {
                        request.put("id", serverId)
                    }
                    val response = api.requestJson("POST", "/api/drafts", request)
                    summary = NativeModels.DraftSummary()
                    summary.id = response.getString("id")
                    summary.subject = subject
                    summary.updatedAt = response.optString("updatedAt", "")
                    val session: MailSession = activity.session!!
                    // The local copy is saved under the id the server returned, with the last
                    // argument true, unlike the device-only save, which passes false.
                    activity.localMail.saveDraft(
                        session.address as String, session.wrapKey as String, summary.id,
                        activity.composeSubjectDraft, armored, true,
                    )
                    // When the server returned a different id, the row under the old id is deleted
                    // so the draft is not kept twice; for example, local-draft-x, not yet on the
                    // server, is posted without an id, comes back as d42, is saved as d42, and
                    // local-draft-x is removed.
                    if (currentDraftId.isNotEmpty() && currentDraftId != summary.id) {
                        activity.localMail.deleteDraft(activity.session!!.address as String, currentDraftId)
                    }
                }
                // In the server path the summary is built from the response, not from the value
                // saveDraft returns.
                summary
            }
            10 -> {
                activity.syncMailboxFromServer()
                null
            }
            else -> {
                val provisioner: Provisioner = activity.provisioner
                // Both passphraseWrappedKey and passSalt are sent as explicit JSON nulls, so the
                // keys are present with null values; the token comes from the provisioner's sink,
                // which must be a KeystoreStore or the cast throws.
                val body = JSONObject()
                    .put("passphraseWrappedKey", JSONObject.NULL)
                    .put("passSalt", JSONObject.NULL)
                provisioner.http(
                    "POST",
                    "/provision/set-passphrase",
                    (provisioner.sink as KeystoreStore).token(),
                    body,
                )
                null
            }
        }
    }

    /**
     * Each branch sizes one view against the current insets and then returns the insets unchanged,
     * so they are not consumed and child views still receive them.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (id) {
            0 -> {
                // Top padding follows the status bar, or 6dp when it reports zero; bottom padding
                // is the largest of the navigation bar, the keyboard and 10dp, so with a bottom
                // bar of 48 px, no keyboard and dp(10) under 48 the view gets 48, and with the
                // keyboard at 800 it gets 800.
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
                view.setPadding(
                    0,
                    if (bars.top > 0) bars.top else activity.dp(6),
                    0,
                    maxOf(bars.bottom, keyboard.bottom, activity.dp(10)),
                )
            }
            // Same as case 0 but without the keyboard term, so the bottom padding does not grow
            // when the keyboard opens.
            3 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(
                    0,
                    if (bars.top > 0) bars.top else activity.dp(6),
                    0,
                    maxOf(bars.bottom, activity.dp(10)),
                )
            }
            // Like case 3, with an 8dp minimum at the bottom instead of 10dp.
            9 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(
                    0,
                    if (bars.top > 0) bars.top else activity.dp(6),
                    0,
                    maxOf(bars.bottom, activity.dp(8)),
                )
            }
            // The view is pushed down by a top margin rather than padding, with the same 6dp
            // fallback; its layout params must be FrameLayout params or the cast fails.
            12 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                (view.layoutParams as FrameLayout.LayoutParams).topMargin =
                    if (bars.top > 0) bars.top else activity.dp(6)
                // Passing the same params object back through the setter makes the view request a
                // new layout for the changed margin.
                view.layoutParams = view.layoutParams
            }
            13 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val params = view.layoutParams as FrameLayout.LayoutParams
                // Keeps the view 6dp above the bottom system bar.
                params.bottomMargin = bars.bottom + activity.dp(6)
                view.layoutParams = params
            }
            else -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val params = view.layoutParams as FrameLayout.LayoutParams
                // The default placement sits 20dp above the bottom bar and 18dp inside the right
                // inset; with a 48 px bottom bar and dp(20) at 60 px, the bottom margin is 108 px.
                params.bottomMargin = bars.bottom + activity.dp(20)
                params.rightMargin = bars.right + activity.dp(18)
                view.layoutParams = params
            }
        }
        return insets
    }
}
