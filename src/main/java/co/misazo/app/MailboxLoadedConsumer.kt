/*
 * Takes a loaded MailboxLoadResult and decides whether to render it and whether to sync with the
 * server. A result whose generation no longer matches mailboxLoadGeneration is dropped.
 */
package co.misazo.app

import android.os.SystemClock
import android.widget.TextView

import java.util.function.Consumer

class MailboxLoadedConsumer(val activity: MainActivity, val generation: Int, val forceRefresh: Boolean, val mailbox: Int, val view: TextView, val skipRecentCheck: Boolean) : Consumer<Any?> {

    override fun accept(o: Any?) {

        val result = o as MainActivity.MailboxLoadResult
        if (generation != activity.mailboxLoadGeneration) return
        val empty = result.messages.isEmpty() && result.drafts.isEmpty()
        if (forceRefresh) {
            activity.content.removeAllViews()
            activity.setStatus("Loading new mail...", false)
            activity.refreshMailboxFromServer(mailbox, generation, view, empty, result, true)
        } else {
            activity.renderMailboxResult(result, view, mailbox)
            // Syncs when asked to, when nothing is cached, when there has been no sync yet (0), or
            // after at least 120000 ms; a sync 90 s ago is skipped.
            if (skipRecentCheck || empty || activity.lastMailSyncAt == 0L || SystemClock.elapsedRealtime() - activity.lastMailSyncAt >= 120000L) {
                activity.refreshMailboxFromServer(mailbox, generation, view, empty, null, false)
            }
        }
    }
}
