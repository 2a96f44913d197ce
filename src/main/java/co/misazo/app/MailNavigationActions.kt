/*
 * Each instance holds the activity and a fixed integer code, and running it makes one matching
 * call on the activity, so other classes can pass a step to run later as a Runnable. Most codes
 * open a screen or a mailbox by its number. Some start background work through runTask, pairing a
 * MailBackgroundTask code with a MainActivityConsumer code. A few change session or compose state
 * before showing a screen.
 */
package co.misazo.app

import android.database.sqlite.SQLiteOpenHelper

/**
 * Runs one app action picked by its code. Code 25 re-renders compose, and the else
 * branch covers every code above 28.
 */
class MailNavigationActions(private val activity: MainActivity, private val action: Int) : Runnable {
    public override fun run()   {
        when (this.action) {
            0 -> {
                // Code 0 closes the local mail helper and the PGP service, and null-checks each
                // one separately because either field may be null.
                val localMail: SQLiteOpenHelper? = this.activity.localMail
                if (localMail != null) localMail.close()
                val pgp: OpenPgpService? = this.activity.pgp
                if (pgp != null) pgp.close()
            }
            1 -> this.activity.showConversations()
            // The refresh runs MailBackgroundTask code 4, and MainActivityConsumer code 7 receives
            // its result.
            2 -> this.activity.runTask("Refreshing conversations...", MailBackgroundTask(this.activity, 4), MainActivityConsumer(this.activity, 7))
            3 -> this.activity.showMailbox(this.activity.currentMailbox, false, false)
            4 -> this.activity.showAddMailbox()
            5 -> MainActivity.runMenuAction(this.activity)
            6 -> this.activity.showAccountSheet()
            7 -> this.activity.showLabels()
            8 -> this.activity.showSettings()
            9 -> this.activity.showContacts()
            10 -> this.activity.showScheduled()
            11 -> this.activity.showAddresses()
            12 -> this.activity.showSecurity()
            13 -> this.activity.showFilters()
            14 -> this.activity.showMailboxTransfer()
            15 -> this.activity.currentListAction.run()
            16 -> this.activity.showMailbox(2, false, false)
            17 -> this.activity.showDrafts()
            18 -> this.activity.showMailbox(3, false, false)
            19 -> {
                // Remember where to return to when leaving the starred view.
                if (this.activity.currentMailbox != 4) this.activity.starredReturnMailbox = this.activity.currentMailbox
                // The return mailbox is only updated when the current mailbox is not 4, so
                // reopening starred from starred does not overwrite it with 4.
                this.activity.showMailbox(4, false, false)
            }
            20 -> this.activity.showMailbox(6, false, false)
            21 -> this.activity.showMailbox(5, false, false)
            22 -> this.activity.showMailbox(7, false, false)
            23 -> this.activity.showFolders()
            24 -> {
                // Code 24 clears the session, empties the API token, and resets the adding-mailbox
                // and push-registration flags before showing activation.
                this.activity.session = null
                this.activity.api.token = ""
                this.activity.addingMailbox = false
                this.activity.pushRegistrationRequested = false
                this.activity.showActivation()
            }
            25 -> this.activity.renderCompose()
            // trim { it <= ' ' } treats spaces and control characters as blank. For example, to "
            // ", subject "" and body "\n" all count as empty, so only the status message is shown.
            // Text in any one of the three fields starts the encrypted draft save (task 8,
            // consumer 22).
            26 -> if (this.activity.composeToDraft.trim { it <= ' ' }.isEmpty() && this.activity.composeSubjectDraft.trim { it <= ' ' }.isEmpty() && this.activity.composeBodyDraft.trim { it <= ' ' }.isEmpty()) {
                this.activity.setStatus("Nothing to save yet.", true)
            } else this.activity.runTask("Encrypting draft...", MailBackgroundTask(this.activity, 8), MainActivityConsumer(this.activity, 22))
            27 -> this.activity.pickAttachments()
            // MailScreenActions code 21 is the follow-up once a schedule time is picked.
            28 -> this.activity.pickScheduleTime(MailScreenActions(this.activity, 21))
            else -> {
                // The else branch also catches negative codes: it resets the schedule to 0 and
                // then reopens compose options.
                this.activity.composeScheduleMillis = 0L
                this.activity.showComposeOptions()
            }
        }
    }
}
