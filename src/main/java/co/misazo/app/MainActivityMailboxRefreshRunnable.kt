/*
 * Holds a mailbox refresh for later. run() passes its stored arguments unchanged to
 * refreshMailboxFromServer and adds true as the last argument.
 */
package co.misazo.app

import android.widget.TextView
import co.misazo.app.MainActivity.MailboxLoadResult

class MainActivityMailboxRefreshRunnable(
	private val activity: MainActivity,
	private val page: Int,
	private val index: Int,
	private val view: TextView?,
	private val flag: Boolean,
	private val loadResult: MailboxLoadResult?
) : Runnable {

	override fun run() {
		activity.refreshMailboxFromServer(page, index, view, flag, loadResult, true)
	}
}
