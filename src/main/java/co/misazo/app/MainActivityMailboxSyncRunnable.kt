/*
 * Syncs the mailbox and reloads one page, then hands the outcome to the UI thread through
 * activity.main. On success it posts MailboxDoneOrDecryptRunnable; on failure it posts
 * MailboxSyncFailedRunnable with the exception.
 */
package co.misazo.app

import android.os.Handler
import android.widget.TextView
import co.misazo.app.MainActivity.GlowBar
import co.misazo.app.MainActivity.MailboxLoadResult

class MainActivityMailboxSyncRunnable(
	private val activity: MainActivity,
	private val page: Int,
	private val bar: GlowBar?,
	private val index: Int,
	private val view: TextView,
	private val flag: Boolean,
	private val loadResult: MailboxLoadResult?,
	private val flag2: Boolean
) : Runnable {

	override fun run() {
		val main: Handler = activity.main
		try {
			// The sync runs first, so if it fails, the page load is skipped and only the failure
			// runnable is posted.
			activity.syncMailboxFromServer()
			val r = activity.loadMailboxMessages(page)
			main.post(MailboxDoneOrDecryptRunnable(
					activity,
					bar,
					index,
					r,
					view,
					page
			))
			// The counts line is loaded again from what the sync brought.
			MailboxShowRunnable(activity, page, 1).run()
		} catch (e: Exception) {
			// flag, loadResult and flag2 are used only on this failure path.
			main.post(MailboxSyncFailedRunnable(
					activity,
					bar,
					index,
					flag,
					loadResult,
					view,
					page,
					flag2,
					e
			))
		}
	}
}
