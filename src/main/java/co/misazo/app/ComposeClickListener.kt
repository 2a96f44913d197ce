/*
 * Handles a click on a button tied to one text field, with classId choosing the action. Most
 * actions read the field trimmed of spaces and control characters. Empty input is reported through
 * setStatus; otherwise the value goes to runTask with a progress label, a background task and the
 * consumer that receives its result. The remaining actions move focus to the field, commit it as a
 * recipient, or store it as the mailbox search and rerun the current list.
 */
package co.misazo.app

import android.view.View
import android.widget.EditText

class ComposeClickListener(
        private val activity: MainActivity,
        private val text: EditText,
        private val classId: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                activity.doActivate(text.text.toString())
            }

            1 -> {
                // The password is read as characters so it can be wiped. On empty input it is
                // wiped here; otherwise the unlock task receives it.
                val password = MainActivity.passwordChars(text)
                if (password.isEmpty()) {
                    MainActivity.wipe(password)
                    activity.setStatus("Enter your recovery code.", true)
                } else {
                    activity.runTask("Verifying...",
                            AppLockUnlockTask(activity, password, 1),
                            MainActivityConsumer(activity, 10))
                }
            }

            2 -> {
                activity.focusComposeInput(text)
            }

            3 -> {
                // Input of only spaces counts as blank and refocuses the field, so no empty
                // recipient is committed.
                if (text.text.toString().trim { it <= ' ' }.isEmpty()) {
                    activity.focusComposeInput(text)
                } else {
                    activity.commitRecipient(text)
                }
            }

            4 -> {
                activity.focusComposeInput(text)
            }

            5 -> {
                val name = text.text.toString().trim { it <= ' ' }
                if (name.isEmpty()) {
                    activity.setStatus("Folder name is required.", true)
                } else {
                    // The ActivityTask id is separate from this listener's classId: folder
                    // creation here uses 5, while label creation in case 7 uses 4.
                    activity.runTask("Creating folder...",
                            ActivityTask(activity, name, 5),
                            MailTaskDoneConsumer(activity, 2))
                }
            }

            6 -> {
                val code = text.text.toString().trim { it <= ' ' }
                if (code.isEmpty()) {
                    activity.setStatus("Enter a current code or recovery code.", true)
                } else {
                    activity.runTask("Disabling 2FA...",
                            ActivityTask(activity, code, 6),
                            MailTaskDoneConsumer(activity, 6))
                }
            }

            7 -> {
                val name = text.text.toString().trim { it <= ' ' }
                if (name.isEmpty()) {
                    activity.setStatus("Label name is required.", true)
                } else {
                    activity.runTask("Creating label...",
                            ActivityTask(activity, name, 4),
                            MainActivityConsumer(activity, 29))
                }
            }

            8 -> {
                val code = text.text.toString().trim { it <= ' ' }
                if (code.isEmpty()) {
                    activity.setStatus("Enter the code from your authenticator app.", true)
                } else {
                    activity.runTask("Enabling 2FA...",
                            ActivityTask(activity, code, 7),
                            MailTaskDoneConsumer(activity, 21))
                }
            }

            9 -> {
                // The search text is stored before the list action runs, so the rerun filters by
                // the current field contents.
                activity.mailboxSearch = text.text.toString().trim { it <= ' ' }
                activity.currentListAction.run()
            }

            10 -> {
                activity.mailboxSearch = text.text.toString().trim { it <= ' ' }
                // Each click flips the flag, so two clicks restore the previous filter.
                activity.onlyUnread = !activity.onlyUnread
                activity.currentListAction.run()
            }

            11 -> {
                activity.mailboxSearch = text.text.toString().trim { it <= ' ' }
                activity.contentSearch = !activity.contentSearch
                activity.currentListAction.run()
            }

            else -> {
                activity.focusComposeInput(text)
            }
        }
    }
}
