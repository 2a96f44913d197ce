/*
 * Runs one of many MainActivity actions, chosen by the classId given at construction; each
 * instance is a Runnable handed to buttons, dialogs and modals as a callback. Several cases build
 * further MailScreenActions with other ids, so one action can lead to another: id 1 hands over id
 * 21 to reopen the compose options, and id 3 hands over id 24, which clears the draft only if the
 * user confirms. Settings toggles flip a MainActivity flag, store it in the "misazo_native"
 * preferences and redraw. Any id outside 0 to 28 opens the passphrase screen.
 */
package co.misazo.app

import android.content.Context
import android.graphics.Typeface
import android.text.InputType

import co.silento.chat.R

class MailScreenActions(val activity: MainActivity, val classId: Int) : Runnable {

    override fun run() {

        when (classId) {
            0 -> run {
                activity.beginCompose("", "", "")
            }
            1 -> run {
                // Id 21 is passed as the action showComposeExpiryOptions can run to return to the
                // compose options screen.
                activity.showComposeExpiryOptions(MailScreenActions(activity, 21))
            }
            2 -> run {
                // The options screen is rebuilt so it shows the new state; unlike the settings
                // toggles below, this flag is not written to preferences.
                activity.composeOutsideMode = !activity.composeOutsideMode
                activity.showComposeOptions()
            }
            3 -> run {
                // Nothing is cleared at this point; the draft is wiped only by id 24, the action
                // given for the Discard choice, and null is passed for the other choice.
                activity.styledConfirm("Discard draft?", "This clears the current compose screen on this device.", "Discard", MailScreenActions(activity, 24), null)
            }
            4 -> run {
        activity.showAppLockManage()
    }
            5 -> run {
        activity.showSecurity()
    }
            6 -> run {
        android.widget.Toast.makeText(
            activity,
            activity.getString(R.string.km_edit_signature_auto_responder_below),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
            7 -> run {
        activity.showMailStorageSettings()
    }
            8 -> run {
        // The flag is flipped, persisted under "misazo_native", and then the palette is
        // re-applied before the screen is redrawn. apply() writes asynchronously.
        activity.darkMode = !activity.darkMode
        activity.getSharedPreferences("misazo_native", Context.MODE_PRIVATE).edit().putBoolean("dark_mode", activity.darkMode).apply()
        activity.applyThemePalette()
        activity.refreshSettingsPreservingScroll()
    }
            9 -> run {
        // This toggle follows the dark mode pattern but does not re-apply the palette; only the
        // settings screen is redrawn with its scroll position kept.
        activity.hideMailboxAvatars = !activity.hideMailboxAvatars
        activity.getSharedPreferences("misazo_native", Context.MODE_PRIVATE).edit().putBoolean("hide_mailbox_avatars", activity.hideMailboxAvatars).apply()
        activity.refreshSettingsPreservingScroll()
    }
            10 -> run {
        activity.chatView = !activity.chatView
        activity.getSharedPreferences("misazo_native", Context.MODE_PRIVATE).edit().putBoolean("chat_view", activity.chatView).apply()
        activity.refreshSettingsPreservingScroll()
    }
            11 -> run {
        android.widget.Toast.makeText(activity, activity.getString(R.string.km_english_active), android.widget.Toast.LENGTH_SHORT).show()
    }
            12 -> run {
        // Opens mailbox 1 directly, whatever currentMailbox holds; id 15 does the same for mailbox
        // 3, while ids 14, 16, 17, 20, 22, 23, 25 and 26 reload the current mailbox.
        activity.showMailbox(1, false, false)
    }
            13 -> run {
        activity.resumeOrActivate()
    }
            14 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            15 -> run {
        activity.showMailbox(3, false, false)
    }           
            16 -> run {
                activity.showMailbox(activity.currentMailbox, false, false)
            }
            17 -> run {
                activity.showMailbox(activity.currentMailbox, false, false)
            }
            18 -> run {
        // The new-contact form is built here rather than by a MainActivity method;
        // MailNavigationActions id 9 is passed to the section screen along with its title and
        // subtitle.
        val view = activity.sectionScreen("New contact", "Add an email recipient", MailNavigationActions(activity, 9))
        view.addView(activity.formLabel("Name"))
        val nicknameInput = activity.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Nickname (optional)")
        view.addView(nicknameInput)
        view.addView(activity.formLabel("Email address"))
        val emailInput = activity.input(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "email address")
        view.addView(emailInput)
        val saveContactButton = activity.primaryButton(activity.getString(R.string.km_add_contact))
        // The email field is passed before the nickname field, together with id 1, so the listener
        // receives both inputs when Save is clicked.
        saveContactButton.setOnClickListener(TwoFieldFormClickListener(activity, emailInput, nicknameInput, 1))
        view.addView(saveContactButton)
        val keyButton = activity.secondaryFullButton("Import a public key instead")
        keyButton.setOnClickListener(ListScreenButtonListener(activity, 4))
        view.addView(keyButton)
        // activity.status is replaced by a new empty label placed on this form, so anything
        // written to activity.status afterwards appears below these buttons.
        activity.status = activity.label("", 14, activity.SLATE, Typeface.NORMAL)
        view.addView(activity.status)
        activity.setScreen(view, false)
    }
            19 -> run {
        activity.showImportContactKey()
    }
            20 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            21 -> run {
        activity.showComposeOptions()
    }
            22 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            23 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            24 -> run {
        // Every compose field goes back to its empty value, with schedule and expiry set to 0,
        // before the stored draft is deleted and currentListAction is run.
        activity.composeAttachments.clear()
                activity.composeToDraft = ""
                activity.composePendingToDraft = ""
                activity.composeCcDraft = ""
                activity.composeBccDraft = ""
                activity.composeSubjectDraft = ""
                activity.composeBodyDraft = ""
                activity.composeOutsidePassword = ""
                activity.composeOutsideHint = ""
                activity.composeScheduleMillis = 0L
                activity.composeExpireHours = 0
                activity.deleteCurrentDraftBestEffort()
                activity.currentListAction.run()
    }
            25 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            26 -> run {
        activity.showMailbox(activity.currentMailbox, false, false)
    }
            27 -> run {
                // Device-only mail is turned on before finishActivation runs, so activation
                // finishes with that setting already in place.
                activity.setDeviceOnlyMail(true)
                activity.finishActivation()
            }
            28 -> run {
                activity.setDeviceOnlyMail(true)
                // Same setting as id 27, but the move runs as MailBackgroundTask id 10 inside a
                // modal, with MailTaskDoneConsumer id 16 taking the result and ModalBackAction id
                // 1 as the back action.
                activity.runModalTask(
                    "Moving mail to this device",
                    "Securing local copies before removing server copies...",
                    "Storage change incomplete",
                    "Back to settings",
                    ModalBackAction(1, activity),
                    MailBackgroundTask(activity, 10),
                    MailTaskDoneConsumer(activity, 16))
            }
            else -> run {
                // Reached by any id not matched above; the passphrase screen is opened with false.
                activity.showSetPassphraseScreen(false)
            }
        }
    }
}
