/*
 * Routes one asynchronous result back into MainActivity: classId picks which of six cases accept()
 * runs, and target, arg1 and arg2 hold the values captured when the consumer was built. The second
 * constructor takes arg1 and arg2 in order along with an explicit classId, while the first is
 * fixed to case 5. Each case casts these fields to the types it expects, so a consumer built with
 * mismatched arguments throws ClassCastException inside accept. Only cases 0, 1 and 4 read the
 * value passed to accept, and an unknown classId does nothing.
 */
package co.misazo.app

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import co.silento.chat.R

import java.util.function.Consumer

class MailResultConsumer : Consumer<Any?> {

    val classId: Int
    val target: Any?
    val arg2: Any?
    val arg1: Any?

    constructor(mainActivity: MainActivity, messageEnvelope: NativeModels.MessageEnvelope?, str: String?) {
        // Case 5 reads arg1 as the folder id, so this constructor stores the string in arg1 and
        // the envelope in arg2.
        classId = 5
        target = mainActivity
        arg2 = messageEnvelope
        arg1 = str
    }

    constructor(obj: Any?, obj2: Any?, obj3: Any?, i: Int) {
        classId = i
        target = obj
        arg1 = obj2
        arg2 = obj3
    }

    override fun accept(obj: Any?) {
        when (classId) {
            0 -> {
                val activity = target as MainActivity
                val layout = arg1 as LinearLayout
                val envelope = arg2 as NativeModels.MessageEnvelope
                val message = obj as OpenPgpService.OpenedMessage
                activity.renderOpenedBody(layout, envelope, message)
            }
            1 -> {
                val dispatchMail = target as MainActivity
                val recipientText = arg1 as String?
                val subjectText = arg2 as String?

                val result = obj as MainActivity.SendSummary

                val composeDraftAttachments = dispatchMail.composeAttachments
                val uiHandler = dispatchMail.main

                // A non-null arg1 is treated as a scheduled time and formatted into the status;
                // null means the message went out immediately.
                if (recipientText == null) {
                    // On relay failure the compose attachments and the draft are left in place, so
                    // the user can go back to the message and retry.
                    if (result.relayFailed) {
                        dispatchMail.setStatus("Your encrypted copy was saved in Sent, but the mail server could not deliver the email. Check your connection and try again.", true)
                        dispatchMail.showOperationError("Email not sent", "Your encrypted copy was saved in Sent, but the mail server could not deliver the email. Check your connection and try again.", "Back to message")
                    } else {
                        composeDraftAttachments.clear()
                        dispatchMail.deleteCurrentDraftBestEffort()
                        val builder = StringBuilder()
                        builder.append("Encrypted message sent to ")
                        builder.append(result.recipientCount)
                        builder.append(" recipient")
                        // Pluralizes by count: 1 gives "1 recipient." while 3 gives "3
                        // recipients."; a non-null arg2 then appends the self-destruct note.
                        builder.append(if (result.recipientCount != 1) "s." else ".")
                        builder.append(if (subjectText != null) " Self-destruct enabled." else "")
                        dispatchMail.setStatus(builder.toString(), false)

                        val followupAction = dispatchMail.composeAfterSend
                        if (followupAction != null) {
                            // composeAfterSend is cleared before it is posted, so the queued
                            // follow-up runs once and the next send falls back to the default 900
                            // ms action.
                            dispatchMail.composeAfterSend = null
                            uiHandler.postDelayed(followupAction, 650L)
                        } else {
                            uiHandler.postDelayed(MailScreenActions(dispatchMail, 15), 900L)
                        }
                    }
                } else {
                    composeDraftAttachments.clear()
                    dispatchMail.deleteCurrentDraftBestEffort()
                    dispatchMail.setStatus("Encrypted message scheduled for " + MainActivity.formatDate(recipientText) + ".", false)
                    uiHandler.postDelayed(MailNavigationActions(dispatchMail, 10), 900L)
                }
            }
            2 -> {
                val context: Context = target as MainActivity
                val keyDetailsView = arg1 as TextView
                val fingerprintView = arg2 as TextView
                keyDetailsView.text = context.getString(R.string.km_account_key_details_unavailable)
                fingerprintView.text = context.getString(R.string.km_fingerprint_unavailable_device)
            }
            3 -> {
                val mailActivity = target as MainActivity
                val wipeBytes = arg1 as ByteArray
                val onDone = arg2 as Runnable
                // The bytes are wiped before the sensitive-window flag is cleared and before the
                // callback runs.
                MainActivity.wipe(wipeBytes)
                mailActivity.setSensitiveWindow(false)
                onDone.run()
            }
            4 -> {
                MainActivity.renderLoadedList(target as MainActivity, arg1 as LinearLayout, arg2 as EditText, obj as List<*>)
            }
            5 -> {
                val activity = target as MainActivity
                val envelope = arg2 as NativeModels.MessageEnvelope
                // A null folder id is stored as an empty string, and the state is reset to
                // "normal" before the message is shown.
                val folderId = arg1 as String?
                envelope.folderId = folderId ?: ""
                envelope.state = "normal"
                activity.showMessage(envelope)
            }
        }
    }
}
