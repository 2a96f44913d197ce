/*
 * Routes results from MainActivity's background work back into the activity. The classId is fixed
 * at construction, and each value passed to accept runs the one branch that id selects. Most
 * branches cast the payload to the type their id expects, so a mismatched payload throws
 * ClassCastException. Branches then do one of three things: swap the session and API token,
 * restore compose state, or build cards into activity.content or a new screen. The list branches
 * first clear the status text, then add either one card per item or a single empty-state view.
 */
package co.misazo.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import co.misazo.app.provisioning.ProvisioningModels
import co.silento.chat.R
import kotlin.math.max

/**
 * One instance handles one kind of result, picked by classId. Ids 0 to 28 have their own branch,
 * and any other id falls to the final branch, which expects a NativeModels.Label and then shows
 * the labels screen.
 */
internal class MainActivityConsumer(
private val activity: MainActivity,
private val classId: Int
) : java.util.function.Consumer<Any?> {

/**
 * Needed for the unchecked List casts in the folder, draft, label, alias and scheduled-message
 * branches; element types are not checked at the cast itself.
 */
@Suppress("UNCHECKED_CAST")
override fun accept(o: Any?) {
when (classId) {
// The message switches between singular and plural: n=1 gives "Imported 1 message to Archive.",
// n=3 gives "Imported 3 messages to Archive.". The activity moves to conversations only when n is
// above zero, and only after a 900 ms delay on the main view, so the status stays visible until
// then.
0 -> { val n = o as Int; activity.setStatus(if (n == 1) "Imported 1 message to Archive." else "Imported $n messages to Archive.", false); if (n > 0) activity.main.postDelayed({ activity.showConversations() }, 900) }
1 -> {
val content = o as MainActivityDraftContent
// Loading a draft replaces the whole compose state. Attachments are cleared, and the schedule,
// expiry and outside-link options are reset below rather than carried over from the previous
// compose.
activity.currentDraftId = content.id
activity.composeAttachments.clear()
activity.composeFromDraft = content.from
activity.composeToDraft = content.to
activity.composePendingToDraft = ""
val cc = content.cc
activity.composeCcDraft = cc
activity.composeBccDraft = content.bcc
activity.composeSubjectDraft = content.subject
activity.composeBodyDraft = content.body
// These defaults match a fresh compose: no expiry, no schedule, outside mode off with empty
// password and hint, and a 28-day outside expiry.
activity.composeExpireHours = 0
activity.composeScheduleMillis = 0L
activity.composeOutsideMode = false
activity.composeOutsidePassword = ""
activity.composeOutsideHint = ""
activity.composeOutsideExpiryDays = 28
// The CC/BCC area starts expanded when either field has content; a null or empty cc together with
// an empty bcc keeps it collapsed.
activity.composeCcBccExpanded = !cc.isNullOrEmpty() || !activity.composeBccDraft.isEmpty()
// The compose view is rendered only after every draft field above is assigned, so it reads the
// complete state.
activity.renderCompose()
}
// The API token is set before the backup code is shown, so calls made from that screen are
// authenticated. The cast to String throws if the provisioned session has no token.
2 -> { val outcome = o as MainActivityActivationOutcome; val session = activity.sessionFromProvisioning(outcome.session); activity.session = session; activity.api.setToken(session.token as String); activity.pendingPassphraseOffer = true; activity.showBackupCode(outcome.backupCode) }
3 -> { activity.setStatus("Mailbox exported.", false) }
4 -> {
val domains = o as KeymailZeroTouch.Domains
val knownDomains = domains.domains
// With no domains the alias dialog is never built; only an error status is shown.
if (knownDomains.isEmpty()) {
activity.setStatus("No mail domains available yet.", true)
} else {
val form = activity.dialogCard()
form.addView(activity.label(activity.getString(R.string.km_create_keymail_address), 18, activity.NAVY, Typeface.BOLD))
form.addView(activity.formLabel("Address"))
val address = activity.input(InputType.TYPE_CLASS_TEXT, "you")
// The local part is prefilled only when the server suggested one; otherwise the field keeps its
// hint.
domains.suggestedLocalpart?.let(address::setText)
form.addView(address)
form.addView(activity.formLabel("Domain"))
val group = RadioGroup(activity)
// indexOf returns -1 when the default domain is not in the list, and max clamps that to 0, so the
// first domain is preselected. Example: domains [a, b] with default c gives index 0.
val selectedIndex = max(0, knownDomains.indexOf(domains.defaultDomain))
// Radio button ids are the list index plus 1000; index 2 gets id 1002. The check below and the
// Create handler both depend on this mapping.
repeat(knownDomains.size) { index -> val button = RadioButton(activity); button.id = index + 1000; button.text = "@${knownDomains[index]}"; button.setTextColor(activity.NAVY); group.addView(button) }
group.check(selectedIndex + 1000)
form.addView(group)
val guidance = activity.label(activity.getString(R.string.km_tip_add_more_throwaway_addresses_these), 12, activity.MUTED, Typeface.NORMAL)
guidance.setLineSpacing(activity.dp(2).toFloat(), 1f)
form.addView(guidance)
val dialog = Dialog(activity)
// Right-aligned row holding the Cancel and Create buttons
val buttons = LinearLayout(activity)
buttons.orientation = LinearLayout.HORIZONTAL
buttons.gravity = Gravity.END or Gravity.CENTER_VERTICAL
val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
params.setMargins(0, activity.dp(12), 0, 0)
buttons.layoutParams = params
buttons.addView(activity.dialogTextButton(activity.getString(R.string.km_cancel), activity.MUTED) { dialog.dismiss() })
buttons.addView(activity.spacerWidth(4))
// The checked button's id minus 1000 gives the domain index back. When nothing is checked,
// findViewById gets -1 and returns null, so the preselected index is used instead. An index
// outside the list falls back to the default domain. The dialog is handed to createAlias along
// with the chosen address and domain.
buttons.addView(activity.dialogTextButton(activity.getString(R.string.km_create), activity.BLUE) { val chosen = group.findViewById<RadioButton>(group.checkedRadioButtonId); val domainIndex = chosen?.id?.minus(1000) ?: selectedIndex; activity.createAlias(address.text.toString(), knownDomains.getOrNull(domainIndex) ?: domains.defaultDomain, dialog) })
form.addView(buttons)
dialog.setContentView(form)
activity.presentStyledDialog(dialog)
}
}
5 -> { activity.setStatus("Key backup saved.", false) }
// The data-encryption key is wiped once the setup result arrives, before the session is marked
// unlocked and the recovery code is shown.
6 -> { val setup = o as AppLock.Setup; MainActivity.wipe(setup.dek); activity.unlockedThisSession = true; activity.showRecoveryCode(setup.recoveryCode) }
7 -> { activity.showConversations() }
8 -> { activity.beginOmemoBridge(4, null, o as ByteArray) }
9 -> { activity.showUniqueAppLockChange(o as ByteArray) }
10 -> {
// A null result means the recovery code did not match; no screen change happens in that case.
val bs = o as ByteArray?
if (bs == null) {
activity.setStatus("That recovery code didn't match.", true)
} else {
activity.unlockedThisSession = true
// The restore screen is flagged as sensitive before it is built.
activity.setSensitiveWindow(true)
val layout = activity.appLockScreen("Restore KeyMail protection", "Reconnect your shared app password or create a unique KeyMail password.")
val shared = activity.primaryButton(activity.getString(R.string.km_use_shared_app_password))
// Both choices receive the same recovered bytes, captured by the click listeners.
shared.setOnClickListener { activity.useSharedAppPassword(bs) }
layout.addView(shared)
val unique = activity.secondaryFullButton("Use a unique KeyMail password")
unique.setOnClickListener { activity.showUniqueAppLockChange(bs) }
layout.addView(unique)
val statusView = activity.label("", 14, activity.SLATE, 0)
// This screen's empty label replaces activity.status, so later writes to activity.status appear on
// this screen.
activity.status = statusView
layout.addView(statusView)
activity.setScreen(layout, true)
}
}
// The security screen appends five cards to activity.content in fixed order: passphrase, key
// backup, two-factor, import/export, and public key.
11 -> {
val twoFactor = o as NativeModels.TwoFactorStatus
activity.status.text = ""
val passphraseCard = activity.card()
passphraseCard.addView(activity.label(activity.getString(R.string.km_unlock_passphrase), 17, activity.NAVY, 1))
val session = activity.session
// The passphrase flag is read from the "misazo_native" preferences under "passphrase_set_"
// followed by the session address. A missing session or an empty address counts as not set.
val passphraseSet = if (session != null) {
val method = session.address
if (!method.isNullOrEmpty()) activity.getSharedPreferences("misazo_native", 0).getBoolean("passphrase_set_$method", false) else false
} else false
passphraseCard.addView(activity.label(if (passphraseSet) "Your passphrase unlocks your encrypted private key on a new device \u2014 restoring your mail \u2014 alongside your backup code." else "Set a memorable passphrase to unlock your encrypted private key (and restore your mail) on a new device \u2014 an easier alternative to the backup code, which still works.", 13, activity.SLATE, 0))
val passphraseButton = activity.secondaryFullButton(if (passphraseSet) "Change or remove passphrase" else "Set a passphrase")
passphraseButton.setOnClickListener { activity.showPassphraseSettings() }
passphraseCard.addView(passphraseButton)
activity.content.addView(passphraseCard)
val backupCard = activity.card()
backupCard.addView(activity.label(activity.getString(R.string.km_key_backup), 17, activity.NAVY, 1))
backupCard.addView(activity.label(activity.getString(R.string.km_save_password_encrypted_backup_public_private), 13, activity.SLATE, 0))
val backupButton = activity.quietButton("Save key backup")
backupButton.setOnClickListener { activity.saveKeyBackup() }
backupCard.addView(backupButton)
activity.content.addView(backupCard)
val twoFactorCard = activity.card()
twoFactorCard.addView(activity.label(activity.getString(R.string.km_two_factor_authentication), 17, activity.NAVY, 1))
val enabled = twoFactor.enabled
// The status line is green when two-factor is on and slate when it is off.
twoFactorCard.addView(activity.label(if (enabled) "Status: On" else "Status: Off", 13, if (enabled) Color.rgb(10, 125, 67) else activity.SLATE, 1))
twoFactorCard.addView(activity.label(activity.getString(R.string.km_protect_sign_authenticator_app_one_time), 13, activity.SLATE, 0))
// When two-factor is enabled, a code field and a Disable button are shown, and disableTwoFactor
// receives that field to read the code from. Otherwise only the setup button appears.
if (twoFactor.enabled) {
val code = activity.input(1, "Authenticator or recovery code")
twoFactorCard.addView(code)
val disable = activity.quietButton("Disable 2FA")
disable.setOnClickListener { activity.disableTwoFactor(code) }
twoFactorCard.addView(disable)
} else {
val setUp = activity.primaryButton(activity.getString(R.string.km_set_up_2fa))
setUp.setOnClickListener { activity.showTwoFactorSetup() }
twoFactorCard.addView(setUp)
}
activity.content.addView(twoFactorCard)
val importCard = activity.card()
importCard.addView(activity.label(activity.getString(R.string.km_import_export), 17, activity.NAVY, 1))
importCard.addView(activity.label(activity.getString(R.string.km_export_decrypts_mbox_device_import_re), 13, activity.SLATE, 0))
val importButton = activity.quietButton("Open import / export")
importButton.setOnClickListener { activity.showImportExport() }
importCard.addView(importButton)
activity.content.addView(importCard)
val keyCard = activity.card()
keyCard.addView(activity.label(activity.getString(R.string.km_public_key), 17, activity.NAVY, 1))
// Unlike the passphrase check above, this uses session!!, which throws if no session is set; the
// armored key is also cast to String.
val publicKey = activity.label(activity.session!!.publicKeyArmored as String, 11, activity.SLATE, 0)
publicKey.setTextIsSelectable(true)
keyCard.addView(publicKey)
activity.content.addView(keyCard)
}
12 -> {
val list = o as List<NativeModels.MailFolder>
activity.status.text = ""
if (list.isEmpty()) {
activity.content.addView(activity.emptyState("No custom folders yet."))
} else {
for (folder in list) {
val card = activity.card()
card.addView(activity.label(folder.name, 17, activity.NAVY, 1))
val row = activity.row()
val open = activity.quietButton("Open")
open.setOnClickListener { activity.showFolder(folder) }
val delete = activity.quietButton("Delete")
delete.setOnClickListener { activity.deleteFolder(folder) }
row.addView(open)
row.addView(delete)
card.addView(row)
activity.content.addView(card)
}
}
}
13 -> {
// Attachments are cleared and the current draft is deleted on a best-effort basis before the link
// screen replaces the compose view.
val response = o as NativeModels.OutsideMessageResponse
activity.composeAttachments.clear()
activity.deleteCurrentDraftBestEffort()
val layout = activity.sectionScreen("Secure link created", "Share the password separately from this link.")
val card = activity.card()
card.addView(activity.label("Delivery: " + response.delivery, 13, activity.SLATE, 1))
val link = activity.label(response.link, 14, activity.NAVY, 0)
link.setTextIsSelectable(true)
card.addView(link)
val copy = activity.primaryButton(activity.getString(R.string.km_copy_secure_link))
copy.setOnClickListener { activity.copySecureLink(response) }
card.addView(copy)
layout.addView(card)
val back = activity.quietButton("Back to All Mail")
back.setOnClickListener { activity.showAllMail() }
layout.addView(back)
// The link screen is shown with false as the second setScreen argument, unlike the restore screen,
// which passes true.
activity.setScreen(layout, false)
}
// Re-runs whatever list action is currently stored on the activity, refreshing that view.
14 -> { activity.currentListAction.run() }
15 -> { activity.showContacts() }
// The same as the activation branch above, except that addingMailbox is set before the session is
// replaced.
16 -> { val outcome = o as MainActivityActivationOutcome; activity.addingMailbox = true; val session = activity.sessionFromProvisioning(outcome.session); activity.session = session; activity.api.setToken(session.token as String); activity.pendingPassphraseOffer = true; activity.showBackupCode(outcome.backupCode) }
// The passphrase flag is stored for the new session's address before activation finishes, so the
// security screen later reports the passphrase as set.
17 -> { val session = activity.sessionFromProvisioning(o as ProvisioningModels.Session); activity.session = session; activity.api.setToken(session.token as String); activity.setPassphraseSetFlag(activity.session!!.address as String, true); activity.finishActivation() }
18 -> {
// The rule form is added first, then one card per existing filter, or an empty state when there
// are none.
val data = o as MainActivityFiltersData
activity.status.text = ""
val form = activity.card()
form.addView(activity.label(activity.getString(R.string.km_new_inbox_rule), 17, activity.NAVY, 1))
form.addView(activity.label(activity.getString(R.string.km_rules_match_incoming_cleartext_headers_then), 13, activity.SLATE, 0))
form.addView(activity.formLabel("Field"))
val fieldSpinner = activity.spinner(arrayOf("From contains", "Subject contains"))
form.addView(fieldSpinner)
form.addView(activity.formLabel("Contains"))
val match = activity.input(1, "text to match")
form.addView(match)
form.addView(activity.formLabel("Action"))
val actionSpinner = activity.spinner(arrayOf("Archive", "Star", "Trash", "Move to folder", "Apply label"))
form.addView(actionSpinner)
form.addView(activity.formLabel("Target"))
val targetSpinner = activity.spinner(arrayOf("No target"))
form.addView(targetSpinner)
// Each change of action repopulates the target spinner from the folders and labels in data.
actionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
activity.updateFilterTargetSpinner(actionSpinner, targetSpinner, data)
}

override fun onNothingSelected(parent: AdapterView<*>?) {}
}
// The target spinner is populated once up front, so it matches the default action even before any
// selection event.
activity.updateFilterTargetSpinner(actionSpinner, targetSpinner, data)
val add = activity.primaryButton(activity.getString(R.string.km_add_rule))
add.setOnClickListener { activity.addFilterRule(match, actionSpinner, data, targetSpinner, fieldSpinner) }
form.addView(add)
activity.content.addView(form)
if (data.filters.isEmpty()) {
activity.content.addView(activity.emptyState("No filters yet."))
} else {
for (filter in data.filters) {
val card = activity.card()
card.addView(activity.label("If ${filter.field} contains \"${filter.contains}\"", 17, activity.NAVY, 1))
// The stored action is turned into display text. Folder and label ids are resolved to names
// through data, falling back to the words folder or label when no id matches. Any unrecognised
// action is shown as a move to Archive.
val actionText = when (filter.action) {
"folder" -> "move to " + (data.folders.firstOrNull { it.id == filter.actionValue }?.name ?: "folder")
"star" -> "star"
"label" -> "apply label " + (data.labels.firstOrNull { it.id == filter.actionValue }?.name ?: "label")
"trash" -> "move to Trash"
else -> "move to Archive"
}
card.addView(activity.label("Action: $actionText", 13, activity.SLATE, 0))
val delete = activity.quietButton("Delete rule")
delete.setOnClickListener { activity.deleteFilter(filter) }
card.addView(delete)
activity.content.addView(card)
}
}
}
19 -> {
val list = o as List<NativeModels.DraftSummary>
activity.status.text = ""
if (list.isEmpty()) {
activity.content.addView(activity.emptyState("No drafts yet. Save one from Compose."))
} else {
for (summary in list) {
val card = activity.card()
val subject = summary.subject
// A null or empty subject is shown as "(no subject)".
card.addView(activity.label(if (subject != null && !subject.isEmpty()) summary.subject else "(no subject)", 17, activity.NAVY, 1))
card.addView(activity.label("Updated: " + MainActivity.formatDate(summary.updatedAt), 12, activity.SLATE, 0))
val row = activity.row()
val open = activity.quietButton("Open")
open.setOnClickListener { activity.openDraft(summary) }
val delete = activity.quietButton("Delete")
delete.setOnClickListener { activity.deleteDraft(summary) }
row.addView(open)
row.addView(delete)
card.addView(row)
activity.content.addView(card)
}
}
}
20 -> {
val settings = o as NativeModels.UserSettings
// Null text settings become empty strings. A null or empty auto-responder subject becomes "Out of
// office".
activity.userDisplayName = settings.displayName ?: ""
activity.userSignature = settings.signature ?: ""
activity.userAutoResponderEnabled = settings.autoResponderEnabled
val autoResponderSubject = settings.autoResponderSubject
activity.userAutoResponderSubject = if (autoResponderSubject != null && !autoResponderSubject.isEmpty()) settings.autoResponderSubject else "Out of office"
activity.userAutoResponderMessage = settings.autoResponderMessage ?: ""
activity.setStatus("Settings saved.", false)
}
21 -> {
val list = o as List<NativeModels.Label>
activity.status.text = ""
if (list.isEmpty()) {
activity.content.addView(activity.emptyState("No labels yet."))
} else {
for (label in list) {
val card = activity.card()
val name = activity.label(label.name, 17, activity.NAVY, 1)
var color = activity.BLUE
// Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and named colours, and throws for
// anything else, including a null colour.
try {
color = Color.parseColor(label.color)
} catch (e: Exception) {
// Unparseable label colours fall back to the default blue
}
name.setTextColor(color)
card.addView(name)
val row = activity.row()
val open = activity.quietButton("Open")
open.setOnClickListener { activity.showLabel(label) }
val delete = activity.quietButton("Delete")
delete.setOnClickListener { activity.deleteLabel(label) }
row.addView(open)
row.addView(delete)
card.addView(row)
activity.content.addView(card)
}
}
}
// The saved draft's id becomes the current draft id, a toast confirms the save, and the current
// list is refreshed.
22 -> { val summary = o as NativeModels.DraftSummary; activity.currentDraftId = summary.id; Toast.makeText(activity, activity.getString(R.string.km_draft_saved), Toast.LENGTH_SHORT).show(); activity.currentListAction.run() }
// The activation token from the provisioning record is passed straight to doActivate.
23 -> { val rec = o as KeymailZeroTouch.Provisioned; activity.doActivate(rec.activationToken) }
// The activation result decides the unlock path: passphrase unlock when it has a passphrase,
// otherwise backup code entry.
24 -> { val result = o as ProvisioningModels.ActivationResult; activity.addingMailbox = true; if (result.hasPassphrase()) activity.showPassphraseUnlock(result) else activity.showBackupCodeEntry(result) }
25 -> {
val list = o as List<NativeModels.Alias>
activity.status.text = ""
if (list.isEmpty()) {
activity.content.addView(activity.emptyState("No extra addresses yet."))
} else {
for (alias in list) {
val card = activity.card()
card.addView(activity.label(alias.address, 17, activity.NAVY, 1))
card.addView(activity.label("Domain: " + alias.domain, 13, activity.SLATE, 0))
// The badges are joined with two spaces. For example, a catch-all with its own key that is loaded
// on the device shows "Catch-all  Own key  Loaded", while a plain alias shows "Alias".
card.addView(activity.label((if (alias.catchAll) "Catch-all" else "Alias") + (if (alias.hasKey) "  Own key" else "") + (if (activity.aliasKeyFor(alias.address) != null) "  Loaded" else ""), 12, activity.SLATE, 0))
card.addView(activity.label("Created: " + MainActivity.formatDate(alias.createdAt), 12, activity.SLATE, 0))
val delete = activity.quietButton("Delete address")
delete.setOnClickListener { activity.deleteAlias(alias) }
card.addView(delete)
activity.content.addView(card)
}
}
}
26 -> {
val list = o as List<NativeModels.ScheduledMessage>
activity.status.text = ""
if (list.isEmpty()) {
activity.content.addView(activity.emptyState("No scheduled messages. Compose a message to queue one."))
} else {
for (message in list) {
val card = activity.card()
card.addView(activity.label(message.subject, 17, activity.NAVY, 1))
// All recipients are joined with a comma and space, for example "To: a, b".
card.addView(activity.label("To: " + message.to.joinToString(", "), 13, activity.SLATE, 0))
card.addView(activity.label("Sends: " + MainActivity.formatDate(message.sendAt), 12, activity.SLATE, 0))
card.addView(activity.label("Created: " + MainActivity.formatDate(message.createdAt), 12, activity.SLATE, 0))
val cancel = activity.quietButton("Cancel")
cancel.setOnClickListener { activity.cancelScheduled(message) }
card.addView(cancel)
activity.content.addView(card)
}
}
}
27 -> { val setup = o as AppLock.Setup; MainActivity.wipe(setup.dek); activity.unlockedThisSession = true; activity.showRecoveryCode(setup.recoveryCode) }
28 -> {
// A null session means the switch failed; the current session and token are left unchanged.
val provisioned = o as ProvisioningModels.Session?
if (provisioned == null) {
activity.setStatus("Couldn't switch to that mailbox.", true)
} else {
val session = activity.sessionFromProvisioning(provisioned)
activity.session = session
activity.api.setToken(session.token as String)
// The sync timestamp is reset to 0 after the new token is set and before the default mailbox is
// shown for the switched account.
activity.lastMailSyncAt = 0L
activity.showDefaultMailbox()
}
}
else -> { o as NativeModels.Label; activity.showLabels() }
}
}
}
