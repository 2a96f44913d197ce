package co.misazo.app

import android.view.View

class DefaultMailboxClickListener(
	private val activity: MainActivity,
	private val asMailboxCustom: Boolean
): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// true opens the default mailbox screen; false opens the security screen.
		if (asMailboxCustom)
		{
			activity.showDefaultMailbox()
		}
		else
		{
			activity.showSecurity()
		}
	}
}
