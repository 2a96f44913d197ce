/*
 * Resubmits the trimmed search and clears the unread-only and content-search filters. It then
 * reloads starredReturnMailbox when fromStarred is set, and the given mailbox otherwise.
 */
package co.misazo.app

import android.widget.EditText

class SearchSubmitRunnable(
    val activity: MainActivity,
    val searchField: EditText,
    val fromStarred: Boolean,
    val mailbox: Int
) : Runnable {
    override fun run() {
        activity.mailboxSearch = searchField.text.toString().trim()
        activity.onlyUnread = false
        activity.contentSearch = false
        activity.showMailbox(if (fromStarred) activity.starredReturnMailbox else mailbox, false, false)
    }
}
