/*
 * A click listener for one message: codes 0 to 7 open the reply, more-actions or message screens,
 * or toggle the star, and any other code moves the message with MoveMessageTask and
 * MailResultConsumer.
 */
package co.misazo.app

import android.view.View

/**
 * Codes 0, 4 and 6 do the same thing, as do 1, 5 and 7.
 */
class MessageClickListener(private val activity: MainActivity, private val message: NativeModels.MessageEnvelope, private val action: Int) : View.OnClickListener {
    public override fun onClick(view: View?)   {
        when (this.action) {
            0 -> this.activity.showReply(this.message)
            1 -> this.activity.showReaderMoreActions(this.message)
            // After the star toggles, MessageActions code 1 reopens the message.
            2 -> this.activity.applyMessageUpdate(this.message, if (this.message.starred) "Removing star..." else "Starring message...", null, null, !this.message.starred, MessageActions(this.activity, this.message, 1))
            3 -> this.activity.showMessage(this.message)
            4 -> this.activity.showReply(this.message)
            5 -> this.activity.showReaderMoreActions(this.message)
            6 -> this.activity.showReply(this.message)
            7 -> this.activity.showReaderMoreActions(this.message)
            else -> this.activity.runTask("Moving message...", MoveMessageTask(this.activity, this.message, null), MailResultConsumer(this.activity, this.message, null))
        }
    }
}
