/*
 * Which constructor built the listener sets the click behaviour. The (activity, runnable, bytes)
 * order calls beginOmemoBridge with 4, the runnable and the bytes. The (activity, bytes, runnable)
 * order runs a background save whose result consumer receives the bytes and the runnable, so
 * swapping the arguments at a call site changes the action.
 */
package co.misazo.app

import android.view.View

class OmemoBridgeOrSaveClickListener : View.OnClickListener {
	private val activity: MainActivity
	private val bytes: ByteArray?
	private val runnable: Runnable?
	private val classId: Int

	constructor(mainActivity: MainActivity, runnable: Runnable?, bArr: ByteArray?) {
		classId = 0
		this.activity = mainActivity
		this.runnable = runnable
		bytes = bArr
	}

	constructor(mainActivity: MainActivity, bArr: ByteArray?, runnable: Runnable?) {
		classId = 1
		this.activity = mainActivity
		bytes = bArr
		this.runnable = runnable
	}

	override fun onClick(view: View?) {
		when (classId) {
			0 -> activity.beginOmemoBridge(4, runnable, bytes)
			else -> activity.runTask("Saving...", MailBackgroundTask(this.activity, 5), MailResultConsumer(this.activity, this.bytes, this.runnable, 3))
		}
	}
}
