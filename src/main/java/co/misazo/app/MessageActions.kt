/*
 * Each instance binds the activity, one message envelope and an action code, and running it
 * applies that action to the message. Actions fall into three kinds. Some navigate, through
 * showMessage, showReply or a picker screen. Some change the message through applyMessageUpdate,
 * which takes a progress text, a new state string, a seen flag and a starred flag, with null for
 * fields left unchanged, plus a Runnable to run next. Others run background work through runTask,
 * pairing a task with a consumer. Several codes do the same thing: 5 and 14, 7 and 15, 8 and 16,
 * 11 and 19, and 1, 21, 22 and 24.
 */
package co.misazo.app

import android.widget.LinearLayout
import co.silento.chat.R
import android.view.View

/**
 * Runs one action on target, picked by its code. Codes 21 to 24 reopen the message; 23 only
 * while it is read, since opening marks it read: one marked unread goes back to its list. Any code
 * above 24 opens the target's thread as a chat conversation.
 */
class MessageActions(private val `activity`: MainActivity, private val `target`: NativeModels.MessageEnvelope, private val `action`: Int) : Runnable {
    public override fun run()   {
        when (this.`action`) {
            0 -> {
                // Mark as read locally; sync to the server only when the message lives there.
                var localResident = false
                try {
                    // Any exception here, including the NullPointerException from session!! when
                    // there is no session, is swallowed and leaves localResident false. If
                    // updateMessage throws, serverResident is never called and no sync thread
                    // starts.
                    this.`activity`.localMail.updateMessage(this.`activity`.session!!.address, this.`activity`.session!!.wrapKey, this.`target`.id, null, true, null, null, false)
                    localResident = this.`activity`.localMail.serverResident(this.`activity`.session!!.address, this.`target`.id)
                } catch (ignored: Exception) {
                }
                // Only messages that serverResident reports start a named background thread, which
                // runs ProblemReportTask code 1 with the message id.
                if (localResident) Thread(ProblemReportTask(this.`activity`, this.`target`.id, 1), "keymail-markread").start()
            }
            1 -> this.`activity`.showMessage(this.`target`)
            2 -> this.`activity`.applyMessageUpdate(this.`target`, "Archiving message...", "archive", null, null, MailScreenActions(this.`activity`, 25))
            3 -> this.`activity`.applyMessageUpdate(this.`target`, "Marking as spam...", "spam", null, null, MailScreenActions(this.`activity`, 26))
            4 -> this.`activity`.applyMessageUpdate(this.`target`, "Moving to trash...", "trash", null, null, MailScreenActions(this.`activity`, 14))
            5 -> this.`activity`.showReply(this.`target`)
            6 -> {
                // LinkedHashSet drops duplicate addresses and keeps first-seen order: the sender,
                // then the to list, then the cc list. addReplyRecipient decides whether each
                // address is added.
                val replyRecipients: LinkedHashSet<String> = LinkedHashSet<String>()
                this.`activity`.addReplyRecipient(replyRecipients, this.`target`.from)
                for (address in this.`target`.to) {
                    this.`activity`.addReplyRecipient(replyRecipients, address)
                }
                for (address in this.`target`.cc) {
                    this.`activity`.addReplyRecipient(replyRecipients, address)
                }
                val addresses: StringBuilder = StringBuilder()
                val recipients: MutableIterator<String> = replyRecipients.iterator()
                // The join avoids a leading separator: {a@x, b@y} becomes "a@x, b@y", and an empty
                // set gives "".
                if (recipients.hasNext()) {
                    addresses.append(recipients.next())
                    while (recipients.hasNext()) {
                        addresses.append(", ").append(recipients.next())
                    }
                }
                // Reply-all opens compose with an empty body and the subject passed through
                // prefixedSubject with "Re: ".
                this.`activity`.beginCompose(addresses.toString(), MainActivity.prefixedSubject("Re: ", this.`target`.subject), "")
            }
            7 -> this.`activity`.runTask("Decrypting for forward...", ReaderMessageTask(this.`activity`, this.`target`, 2), MessageToolConsumer(this.`activity`, this.`target`, 0))
            // Callback 23 reopens the message after the seen flag flips, only while it is read.
            8 -> this.`activity`.applyMessageUpdate(this.`target`, if (this.`target`.seen) "Marking unread..." else "Marking read...", null, !this.`target`.seen, null, MessageActions(this.`activity`, this.`target`, 23))
            // After the star toggles, callback 22 always reopens the message, whatever its star
            // state.
            9 -> this.`activity`.applyMessageUpdate(this.`target`, if (this.`target`.starred) "Removing star..." else "Starring message...", null, null, !this.`target`.starred, MessageActions(this.`activity`, this.`target`, 22))
            10 -> {
                // Code 10 builds the move screen by hand: a move button, then a status label that
                // is stored in activity.status while the folder list loads.
                val moveView: LinearLayout = this.`activity`.messageToolScreen(this.`target`, "Move to folder")
                val moveButton: View = this.`activity`.primaryButton(this.`activity`.getString(R.string.km_move_inbox_sent))
                // Code 8 in MessageClickListener runs the move task for this message.
                moveButton.setOnClickListener(MessageClickListener(this.`activity`, this.`target`, 8))
                moveView.addView(moveButton)
                this.`activity`.status = this.`activity`.label(this.`activity`.getString(R.string.km_loading_folders), 14, this.`activity`.SLATE, 0)
                moveView.addView(this.`activity`.status)
                // The screen is assigned to activity.content and shown before the fetch starts, so
                // the loading label is visible during runTask.
                this.`activity`.content = moveView
                this.`activity`.setScreen(moveView, false)
                // ApiFetchTask code 2 fetches the folders, and MessageToolConsumer code 1 receives
                // them for this message.
                this.`activity`.runTask("Loading folders...", ApiFetchTask(this.`activity`.api, 2), MessageToolConsumer(this.`activity`, this.`target`, 1))
            }
            11 -> this.`activity`.showLabelPicker(this.`target`)
            12 -> this.`activity`.applyMessageUpdate(this.`target`, "Restoring message...", "normal", null, null, MailScreenActions(this.`activity`, 20))
            13 -> this.`activity`.runTask("Deleting forever...", ReaderMessageTask(this.`activity`, this.`target`, 1), MainActivityConsumer(this.`activity`, 14))
            14 -> this.`activity`.showReply(this.`target`)
            15 -> this.`activity`.runTask("Decrypting for forward...", ReaderMessageTask(this.`activity`, this.`target`, 2), MessageToolConsumer(this.`activity`, this.`target`, 0))
            16 -> this.`activity`.applyMessageUpdate(this.`target`, if (this.`target`.seen) "Marking unread..." else "Marking read...", null, !this.`target`.seen, null, MessageActions(this.`activity`, this.`target`, 23))
            // Code 17 depends on the message state: a message already in "trash" is deleted
            // forever (as code 13 does), and any other message is moved to trash with
            // MailScreenActions 22 as the follow-up.
            17 -> if ("trash" == this.`target`.state) this.`activity`.runTask("Deleting forever...", ReaderMessageTask(this.`activity`, this.`target`, 1), MainActivityConsumer(this.`activity`, 14)) else {
                this.`activity`.applyMessageUpdate(this.`target`, "Moving to trash...", "trash", null, null, MailScreenActions(this.`activity`, 22))
            }
            // Code 18 restores a trashed message to "normal" (follow-up 16) and archives any other
            // message (follow-up 17).
            18 -> if ("trash" == this.`target`.state) this.`activity`.applyMessageUpdate(this.`target`, "Restoring message...", "normal", null, null, MailScreenActions(this.`activity`, 16)) else {
                this.`activity`.applyMessageUpdate(this.`target`, "Archiving message...", "archive", null, null, MailScreenActions(this.`activity`, 17))
            }
            19 -> this.`activity`.showLabelPicker(this.`target`)
            20 -> this.`activity`.showReaderMoreActions(this.`target`)
            21 -> this.`activity`.showMessage(this.`target`)
            22 -> this.`activity`.showMessage(this.`target`)
            23 -> if (this.`target`.seen) this.`activity`.showMessage(this.`target`) else this.`activity`.currentListAction.run()
            24 -> this.`activity`.showMessage(this.`target`)
            else -> {
                // thread.size - 1 requires threadFor to return at least one envelope; an empty
                // list throws IndexOutOfBoundsException.
                val thread: ArrayList<NativeModels.MessageEnvelope> = this.`activity`.threadFor(this.`target`)
                val latest: NativeModels.MessageEnvelope = thread[thread.size - 1]
                this.`activity`.showChatConversation(thread)
            }
        }
    }
}
