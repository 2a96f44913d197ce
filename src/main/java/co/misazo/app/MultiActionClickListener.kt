/*
 * Handles two clicks chosen by classId: case 0 checks and sets a new passphrase, and case 1 adds
 * or removes a label on a message. _1 is always cast to the activity; _2 and _3 are cast per case,
 * and _4 is passed on as a flag.
 */
package co.misazo.app

import android.view.View
import android.widget.EditText





class MultiActionClickListener(
	private val _1: Any?,
	private val _2: Any?,
	private val _3: Any?,
	private val _4: Boolean,
	private val classId: Int,
): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		when (classId)
		{
			0 ->
			{
				with(_1 as MainActivity)
				{
					val newPassword = (_2 as EditText).text.toString(); val rptPassword = (_3 as EditText).text.toString()
                    val failure =
                        when {
                            newPassword.isEmpty() -> "Enter a passphrase."
							newPassword.length < 10 ->
                            "Use at least 10 characters."
                            !(newPassword.any { it.isLetter() } &&
								newPassword.any { !it.isLetter() }) ->
								"Mix letters with numbers or symbols."
                            else -> null
                        }
					if (failure != null)
					{
						setStatus(failure, true)
					}
					else if (newPassword != rptPassword)
					{
						setStatus("The passphrases don't match.", true)
					}
					else
					{
						hideKeyboard(_3 as EditText)
						val current: MailSession? = session
						val token = if (current == null) "" else current.address as String
						runModalTask(
							"Setting passphrase",
							"Sealing your key with the passphrase...",
							"Passphrase not set",
							"Back",
							ModalBackAction(1, this),
							ActivityTask(this, newPassword, 2),
							BulkSeenOrPassphraseConsumer(this, token,
								_4, 1))
					}
				}
			}

			1 ->
			{
				with (_1 as MainActivity)
				{
					// _4 picks both the progress text and the direction given to the task and
					// consumer; true means removal.
					runTask(
						if (_4) "Removing label..." else "Adding label...",
						ToggleLabelTask(this,
							_2 as NativeModels.MessageEnvelope,
							_4, _3 as NativeModels.Label),
						LabelPickConsumer(this, _4,
							_2 as NativeModels.MessageEnvelope, _3 as NativeModels.Label))
				}
			}

		}
	}
}
