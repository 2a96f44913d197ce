/*
 * Fills the layout with an opened message. It shows an optional warning line, then the body text,
 * then one row for each attachment. Every view is capped at the given width, and the body uses the
 * given colour.
 */
package co.misazo.app

import android.graphics.Typeface
import android.widget.LinearLayout
import co.silento.chat.R

class MessageBodyRunnable(
    private val activity: MainActivity,
    private val layout: LinearLayout,
    envelope: NativeModels.MessageEnvelope,
    private val message: OpenPgpService.OpenedMessage,
    private val width: Int,
    private val color: Int,
) : Runnable {
    override fun run() {
        // Clearing first makes a second run replace the content instead of appending to it.
        layout.removeAllViews()
        val sig = message.signatureStatus
        // The warning appears only when signatureStatus is exactly "not_encrypted".
        if (sig == "not_encrypted") {
            layout.addView(activity.label(activity.getString(R.string.km_end_end_encrypted), 11, activity.WARNING, Typeface.BOLD).apply {
                maxWidth = width
                setPadding(0, 0, 0, activity.dp(3))
            })
        }
        val att = message.attachments
        // A null body counts as empty. A blank body shows a placeholder so the bubble is never
        // empty.
        val text = (message.body ?: "").trim()
        layout.addView(activity.label(text.ifEmpty { "(no message body)" }, 16, color, Typeface.NORMAL).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            maxWidth = width
            setTextIsSelectable(true)
        })
        // Each row takes the full width, with small vertical margins, and gets a
        // SaveAttachmentRunnable with kind 1 as its action.
        for (a in att) layout.addView(activity.attachmentRow(a.filename, MainActivity.formatBytes(a.size), SaveAttachmentRunnable(activity, a, 1)).apply { layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, activity.dp(6), 0, activity.dp(2)) } })
    }
}
