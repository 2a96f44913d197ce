package co.misazo.app

import android.widget.LinearLayout
import android.widget.ScrollView

class ScrollToBottomRunnable : Runnable {
	private val `$content`: LinearLayout?
	private val `$scroll`: ScrollView?
	private val `$r8$classId`: Int

	constructor(scrollView: ScrollView?, linearLayout: LinearLayout?, i: Int) {
		`$r8$classId` = i
		`$scroll` = scrollView
		`$content` = linearLayout
	}

	/**
	 * Both selector values scroll to the content's full height. ScrollView clamps to its maximum
	 * scroll, so this lands at the bottom.
	 */
	override fun run() {
		when (`$r8$classId`) {
			0 -> `$scroll`!!.scrollTo(0, `$content`!!.getHeight())
			else -> `$scroll`!!.scrollTo(0, `$content`!!.getHeight())
		}
	}
}
