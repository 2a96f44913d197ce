package co.misazo.app

import android.widget.EditText
import android.widget.Spinner

internal class ComposeAttachmentRemover(
    private val activity: MainActivity,
    private val recipientInput: EditText,
    private val ccInput: EditText,
    private val bccInput: EditText,
    private val subjectInput: EditText,
    private val encryptionSpinner: Spinner,
    private val bodyInput: EditText,
    private val signatureInput: EditText,
    private val formatSpinner: Spinner,
    private val index: Int
) : Runnable {
    override fun run() {
        // Fields are captured before the removal and renderCompose, so the current input values
        // are stored first.
        activity.captureComposeDraft(
            recipientInput,
            ccInput,
            bccInput,
            subjectInput,
            encryptionSpinner,
            bodyInput,
            signatureInput,
            formatSpinner
        )
        // index must still be in range when this runs; removeAt throws IndexOutOfBoundsException
        // otherwise.
        activity.composeAttachments.removeAt(index)
        activity.renderCompose()
    }
}
