/*
 * Runs the given runnable on each click; classId is never read.
 */
package co.misazo.app

import android.view.View

class RunnableClickListener(private val runnable: Runnable, private val classId: Int)
	: View.OnClickListener
{
	override fun onClick(view: View?)
	{
		runnable.run()
	}
}
