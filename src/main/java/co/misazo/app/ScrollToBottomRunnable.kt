/*
 * Scrolls so the view's top would sit at the content's height, which ScrollView clamps to its
 * furthest position; both selectors act the same.
 */
package co.misazo.app

import android.widget.LinearLayout
import android.widget.ScrollView

class ScrollToBottomRunnable : Runnable {
	private val content: LinearLayout?
	private val scroll: ScrollView?
	private val classId: Int

	constructor(scrollView: ScrollView?, linearLayout: LinearLayout?, i: Int) {
		classId = i
		scroll = scrollView
		content = linearLayout
	}

	override fun run() {
		when (classId) {
			0 -> scroll!!.scrollTo(0, content!!.getHeight())
			else -> scroll!!.scrollTo(0, content!!.getHeight())
		}
	}
}
