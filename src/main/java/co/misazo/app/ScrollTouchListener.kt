/*
 * Forwards every touch to MainActivity.handleScrollTouch and returns false, so the event is never
 * consumed.
 */
package co.misazo.app

import android.view.MotionEvent
import android.view.View

class ScrollTouchListener(private val activity: MainActivity, private val amount: Float)
	: View.OnTouchListener
{
	override fun onTouch(view: View?, event: MotionEvent?): Boolean
	{
		MainActivity.handleScrollTouch(activity, amount, view, event)
		return false
	}
}
