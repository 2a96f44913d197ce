/*
 * Performs one view action by classId: requesting insets again, playing one of three fade or slide
 * animations back to the rest position, or focusing the view and showing the soft keyboard.
 */
package co.misazo.app

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

class ViewActionRunnable(val classId: Int, val view: View) : Runnable
{
	override fun run()
	{
		when (classId)
		{
			0 -> ViewCompat.requestApplyInsets(view)

			1 -> view.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
				.setDuration(190L).setInterpolator(DecelerateInterpolator()).start()

			2 -> view.animate().translationX(0f).alpha(1f)
				.setDuration(230L).setInterpolator(DecelerateInterpolator(1.4f)).start()

			// Unlike cases 1 and 2, this waits 90 ms before a 150 ms run and sets no interpolator.
			3 -> view.animate().alpha(1f).translationX(0f)
				.setStartDelay(90L).setDuration(150L).start()

			4 ->
			{
				// Case 4 focuses the view first; case 5, posted next, opens the keyboard, and its
				// service lookup throws if it returns null.
				view.requestFocus()
				// show the soft keyboard on the next frame
				view.post(ViewActionRunnable(5, view))
			}

			else -> ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!
				.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
		}
	}
}
