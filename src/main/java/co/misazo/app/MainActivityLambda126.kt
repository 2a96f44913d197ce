package co.misazo.app

import android.os.Handler
import eu.pelnemex.conversations.entities.Conversation
import eu.pelnemex.conversations.entities.Message
import eu.pelnemex.conversations.ui.ConversationFragment
import eu.pelnemex.conversations.ui.ConversationFragmentLambda5
import eu.pelnemex.conversations.ui.util.PresenceSelector

/**
 * One class with two roles. The fields are filled differently by each constructor, so only the
 * method matching the constructor used may be called; the other fails its casts.
 */
class MainActivityLambda126 private constructor(
    val owner: Any,
    val primary: Any,
    val flag: Boolean,
    val secondary: Any,
) : MainActivity.ThrowingTask, PresenceSelector.OnPresenceSelected {
    constructor(activity: MainActivity, messageIds: ArrayList<*>, flag: Boolean, draftIds: ArrayList<*>) : this(activity as Any, messageIds as Any, flag, draftIds as Any)
    constructor(fragment: ConversationFragment, message: Message, conversation: Conversation, flag: Boolean) : this(fragment as Any, message as Any, flag, conversation as Any)
    override fun onPresenceSelected() {
        val fragment = owner as ConversationFragment
        val message = primary as Message
        val conversation = secondary as Conversation
        // The counterpart is set on the message before the resend call that receives it.
        message.counterpart = conversation.nextCounterpart
        fragment.requireXmppActivity().xmppConnectionService.resendFailedMessages(message, flag)
        Handler().post(ConversationFragmentLambda5(fragment, 4))
    }

    override fun run(): Void? {
        val activity = owner as MainActivity
        val messageIds = primary as ArrayList<*>
        val draftIds = secondary as ArrayList<*>
        for (item in messageIds) {
            val uid = item as String
            val m = activity.localMail
            // The session is read on every pass. A null session throws on the first message, and
            // an empty list touches nothing.
            val s = activity.session!!
            // flag true deletes each message permanently; false moves it to trash.
            if (flag) {
                m.deleteMessage(s.method as String, uid)
            } else {
                m.updateMessage(s.method as String, s.tags as String, uid, "trash", null, null, null, false)
            }
        }
        for (item in draftIds) {
            val draftId = item as String
            activity.localMail.deleteDraft(activity.session!!.method as String, draftId)
            // A tombstone is recorded for each draft after its local delete.
            activity.addDraftTombstone(draftId)
        }
        return null
    }
}
