package co.misazo.app

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import java.util.function.Consumer

internal class ConversationListConsumer(
    private val activity: MainActivity,
    private val generation: Int
) : Consumer<Any?> {
    override fun accept(conversations: Any?) {
            // A result from an older load is dropped: once mailboxLoadGeneration has moved past
            // this consumer's generation, the content is left untouched.
            val rows = conversations as List<MainActivityConversationSummary>?
            if (generation != activity.mailboxLoadGeneration) return
            activity.content.removeAllViews()
            // A null list fails the !! check with NullPointerException; an empty list shows the
            // empty state instead of rows.
            if (rows!!.isEmpty()) {
                activity.content.addView(activity.emptyState("No conversations yet."))
                return
            }
            for (conversation in rows) {
                val message = conversation.latest
                // Only a direction that normalizes to "outbound" counts as sent; sent rows show
                // the first recipient, others the sender.
                val outbound = "outbound" == MainActivity.normalizedMailboxValue(message.direction, "inbound")
                val participant = if (outbound) MainActivity.firstAddress(message.to) else message.from
                val unread = conversation.unread > 0
                val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                row.setPadding(0, activity.dp(7), 0, activity.dp(7))
                row.isClickable = true
                row.setOnClickListener(MessageClickListener(activity, message, 3))

                row.addView(activity.avatar(activity.dp(46), Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, participant))

                val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                text.setPadding(activity.dp(2), 0, activity.dp(8), 0)
                // Threads with more than one message append the count, e.g. "name  ·  3".
                val participantName = activity.displayNameForAddress(participant) +
                    if (conversation.count > 1) "  ·  ${conversation.count}" else ""

                val senderText = activity.label(participantName, 15, activity.NAVY, if (unread) Typeface.BOLD else Typeface.NORMAL)
                senderText.setSingleLine(true)
                senderText.ellipsize = TextUtils.TruncateAt.END
                text.addView(senderText)

                // A null or empty subject reads "(no subject)"; sent rows get a "You: " prefix.
                val subject = if (message.subject.isNullOrEmpty()) "(no subject)" else message.subject
                val subjectText = activity.label("${if (outbound) "You: " else ""}$subject", 
                    14, if (unread) activity.NAVY else activity.SLATE, if (unread) Typeface.BOLD else Typeface.NORMAL)
                subjectText.setSingleLine(true)
                subjectText.ellipsize = TextUtils.TruncateAt.END
                subjectText.setPadding(0, activity.dp(2), 0, 0)
                text.addView(subjectText)
                // Zero width with weight 1 gives the text column whatever the 46dp avatar and the
                // fixed 56dp meta column leave.
                row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                val meta = LinearLayout(activity)
                meta.orientation = LinearLayout.VERTICAL
                meta.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                val time = activity.label(MainActivity.shortDate(message.date), 12, if (unread) activity.BLUE else activity.SLATE, Typeface.NORMAL)
                time.gravity = Gravity.CENTER_HORIZONTAL or Gravity.END
                time.setSingleLine(true)
                meta.addView(time, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                // The badge shows the unread count in a 20dp blue circle; read conversations get
                // no badge.
                if (unread) {
                    val unreadDot = activity.label(conversation.unread.toString(), 
                        11, activity.ON_ACCENT, Typeface.BOLD)
                    unreadDot.gravity = Gravity.CENTER
                    unreadDot.includeFontPadding = false
                    unreadDot.background = GradientDrawable().apply {
                        setColor(activity.BLUE)
                        shape = GradientDrawable.OVAL
                    }
                    val params = LinearLayout.LayoutParams(activity.dp(20), activity.dp(20))
                    params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.END
                    params.setMargins(0, activity.dp(4), 0, 0)
                    unreadDot.layoutParams = params
                    meta.addView(unreadDot)
                }
                row.addView(meta, LinearLayout.LayoutParams(activity.dp(56), LinearLayout.LayoutParams.WRAP_CONTENT))

                activity.content.addView(row)
            }
    }
}
