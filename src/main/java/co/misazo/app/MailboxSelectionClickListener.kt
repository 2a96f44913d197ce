/*
 * Handles a tap on a mailbox button: classId 0 deletes the current selection through a task, and
 * any other classId toggles the search bar, clears the query when hiding it, and redraws mailbox
 * arg.
 */
package co.misazo.app

import android.view.View
import java.util.ArrayList

internal class MailboxSelectionClickListener(
    private val activity: MainActivity,
    private val arg: Int,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (classId == 0) {
            // The selections are copied so the task works on a fixed snapshot, and nothing happens
            // when both are empty; arg 7 means delete forever.
            val ids = ArrayList(activity.selectedIds)
            val draftIds = ArrayList(activity.selectedDraftIds)
            if (ids.isEmpty() && draftIds.isEmpty()) {
                return
            }
            val fr = arg == 7
            activity.runTask(
                if (fr) "Deleting forever..." else "Moving to Trash...",
                DeleteSelectionTask(activity, ids, fr, draftIds),
                DeleteSelectionConsumer(activity, arg, ids, fr, draftIds),
            )
            return
        }
        activity.searchVisible = !activity.searchVisible
        if (!activity.searchVisible) {
            activity.mailboxSearch = ""
        }
        activity.showMailbox(arg, false, false)
    }
}
