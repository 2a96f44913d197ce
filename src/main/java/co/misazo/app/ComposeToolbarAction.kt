/*
 * Each branch stores the screen's compose fields into the activity's draft, then runs one toolbar
 * step. The steps are: open the attachment picker, open a text-format chooser, pick a schedule
 * time, show expiry options, toggle outside mode, show compose options, or send. The schedule and
 * expiry steps get MailNavigationActions with code 25 as their follow-up, so compose is drawn
 * again once the user chooses. The class keeps no state of its own besides the constructor
 * arguments.
 */
package co.misazo.app

import android.widget.EditText
import android.widget.Spinner

/**
 * Runs one compose toolbar action picked by its code. Only element 0 of the subject,
 * expiry and keep-mobile arrays is read, so each array needs at least one entry.
 */
class ComposeToolbarAction(private val activity: MainActivity, private val toInput: EditText, private val ccInput: EditText, private val bccInput: EditText, private val bodyInput: EditText, private val accountSpinner: Spinner, private val subjectInput: Array<EditText>, private val expiryInput: Array<EditText>, private val keepMobileInput: Array<Spinner>, private val action: Int) : Runnable {
    public override fun run()   {
        // Every action first stores the current compose fields, then runs its own step.
        when (this.action) {
            0 -> {
                // Only the attach branch reports progress through SecureKdf.step, once before the
                // draft capture and once before the picker opens.
                SecureKdf.step(this.activity, "attach: captureComposeDraft")
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                SecureKdf.step(this.activity, "attach: pickAttachments")
                this.activity.pickAttachments()
            }
            1 -> {
                // formatTitles and formatTags are matched by index: the chooser shows title i and
                // FormatAction receives the tag array, so "Underline" at index 2 goes with
                // "underline". Both arrays must keep the same length and order.
                var formatTitles = arrayOf<String>("Bold", "Italic", "Underline", "Bulleted list", "Numbered list")
                var formatTags = arrayOf<String>("bold", "italic", "underline", "bullets", "numbered")
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                this.activity.styledChooser("Text format", formatTitles, FormatAction(this.activity, this.bodyInput, formatTags))
            }
            2 -> {
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                // MailNavigationActions code 25 calls renderCompose, so compose is redrawn after a
                // time is picked.
                this.activity.pickScheduleTime(MailNavigationActions(this.activity, 25))
            }
            3 -> {
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                this.activity.showComposeExpiryOptions(MailNavigationActions(this.activity, 25))
            }
            4 -> {
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                // The draft is captured before the flag flips, so typed text is already stored
                // when renderCompose redraws the screen in the other mode.
                this.activity.composeOutsideMode = !this.activity.composeOutsideMode
                this.activity.renderCompose()
            }
            5 -> {
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                this.activity.showComposeOptions()
            }
            else -> {
                // The else branch takes any code outside 0 to 5, including negative ones, and
                // sends the message.
                this.activity.captureComposeDraft(this.toInput, this.ccInput, this.bccInput, this.bodyInput, this.accountSpinner, this.subjectInput[0], this.expiryInput[0], this.keepMobileInput[0])
                this.activity.doSend()
            }
        }
    }
}
