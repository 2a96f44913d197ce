package co.misazo.app

import android.widget.TextView

/** Shows a message's signature status (classId 0) on the reader's signature line; null leaves it as it is. */
class SignatureStatusRunnable(
    private val activity: MainActivity,
    private val label: TextView,
    private val status: String?,
    private val classId: Int,
) : Runnable {
    override fun run() {
        if (status == null) return
        label.text = when (status) {
            "valid" -> "Signed by the sender's key."
            "invalid" -> "The signature does not match the sender's key."
            "unsigned" -> "Not signed."
            else -> "The sender's key is unknown; the signature was not checked."
        }
        label.setTextColor(if ("valid" == status) activity.BLUE else activity.WARNING)
    }
}
