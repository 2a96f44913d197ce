/*
 * For selector 0, a click calls beginOmemoBridge with 4, no callback and the held bytes. Any other
 * selector opens the app-lock change flow with those bytes.
 */
package co.misazo.app

import android.view.View

class OmemoBridgeOrLockChangeClickListener : View.OnClickListener {
	private val activity: MainActivity
	private val bytes: ByteArray?
	private val classId: Int

	constructor(mainActivity: MainActivity, bArr: ByteArray?, i: Int) {
		classId = i
		activity = mainActivity
		bytes = bArr
	}

	override fun onClick(view: View?) {
		when (classId) {
			0 -> activity.beginOmemoBridge(4, null as Runnable?, bytes)
			else -> activity.showUniqueAppLockChange(bytes)
		}
	}
}
