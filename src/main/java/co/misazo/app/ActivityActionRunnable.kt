/*
 * Runs one activity action chosen by classId: cases 0, 2, 4 and 5 open screens or flows, case 1
 * asks to confirm passphrase removal and passes a new id-3 instance beside the "Remove" label, and
 * case 3 runs that removal as a modal task. Any other id reopens the current mailbox.
 */
package co.misazo.app


class ActivityActionRunnable(private val activity: MainActivity, 
                            private val classId: Int): Runnable
{
    override fun run()
    {
        when(classId)
        {
	        0 -> activity.beginOmemoBridge(2, null, null)
	        1 -> activity.styledConfirm(
				"Remove passphrase?",
				"You'll unlock this mailbox with your backup code only. " +
					"You can set a new passphrase anytime.",
				"Remove",
				ActivityActionRunnable(activity, 3), null)

	        2 -> activity.showFolders()
	        3 ->
	        {
				val current: MailSession? = activity.session
				// A missing session gives an empty token instead of failing; the token reaches the
				// result callback.
				val token = if (current == null) "" else current.address as String
				activity.runModalTask("Removing passphrase",
					"Updating your account...", "Passphrase not removed",
					"Back",
					ModalBackAction(1, activity),
					MailBackgroundTask(activity, 11),
					ResultCallback(activity, 9, token))
	        }

	        4 -> { activity.showLabels() }
	        5 -> activity.showMailbox(5, false, false)
	        else -> { activity.showMailbox(activity.currentMailbox, false, false) }
        }
    }
}
