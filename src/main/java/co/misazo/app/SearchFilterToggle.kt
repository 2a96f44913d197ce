package co.misazo.app

import android.widget.EditText

/**
 * External synthetic lambda used by MainActivity.
 *
 * @param classId A discriminator used to determine which action to execute.
 * 0: Toggle the unread-only filter and reload the mailbox.
 * 1: Toggle content search and reload the mailbox.
 * 2: Toggle between the starred view and the mailbox it was opened from.
 */
class SearchFilterToggle(
    val activity: MainActivity,
    val searchField: EditText,
    val mailbox: Int,
    val classId: Int
) : Runnable {
    /**
     * Each action saves the search field first, so the typed text survives the reload.
     */
    override fun run() {
        when (classId) {
            0 -> {
                activity.mailboxSearch = searchField.text.toString().trim()
                activity.onlyUnread = !activity.onlyUnread
                activity.showMailbox(mailbox, false, false)
            }
            1 -> {
                activity.mailboxSearch = searchField.text.toString().trim()
                activity.contentSearch = !activity.contentSearch
                activity.showMailbox(mailbox, false, false)
            }
            else -> {
                activity.mailboxSearch = searchField.text.toString().trim()
                // Mailbox 4 is treated as the starred view.
                if (mailbox == 4) {
                    // Goes back to starredReturnMailbox, or to mailbox 1 when that is also 4, so
                    // the toggle never stays on starred.
                    activity.showMailbox(if (activity.starredReturnMailbox != 4) activity.starredReturnMailbox else 1, false, false)
                } else {
                    // The origin is saved before switching, so the next toggle can return to it.
                    activity.starredReturnMailbox = mailbox
                    activity.showMailbox(4, false, false)
                }
            }
        }
    }
}
