/*
 * Routes a view click to one of several handlers chosen by _class, with _1, _2 and _3 holding that
 * handler's arguments untyped. Each branch casts them back, so pairing a class id with the wrong
 * argument types throws ClassCastException only when the view is clicked. Cases 0 to 3 act on
 * MainActivity, while 8 and 9 hand off to other screens.
 */
package co.misazo.app

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import global.omemo.app.miniapps.esim.EsimActivity
import global.omemo.app.miniapps.notes.NotesActivity

class ClickDispatchListener(
	private val target: Any?,
	private val _1: Any?,
	private val _2: Any?,
	private val _3: Any?,
	private val _class: Int,
): View.OnClickListener
{
	// Builds a compose-tool listener (case 1). Note the swap: toolId is stored in _1 and the
	// action in _2, matching the casts in case 1.
	constructor(
		target: MainActivity,
		action: Runnable,
		toolId: String,
		toolName: String,
	): this(target, toolId, action, toolName, 1)

	override fun onClick(view: View?)
	{
		when (_class)
		{
			// row tap: toggle the selection or open the message
			0 ->
			{
				with(target as MainActivity)
				{
					val id = _1 as String
					val row = _2 as LinearLayout
					val envelope = _3 as NativeModels.MessageEnvelope
					if (selectionMode)
					{
						toggleSelection(id, row, selectedIds)
					}
					else
					{
						showMessage(envelope)
					}
				}
			}

			// compose tool
			1 ->
			{
				with (target as MainActivity)
				{
					val action = _2 as Runnable
					val toolId = _1 as String
					val toolName = _3 as String
					// Any Throwable from the tool is logged and shown as a long toast with the
					// exception's simple class name and, if it has a message, a dash and that
					// message, so a failing tool does not escape onClick.
					try {
						action.run()
					} catch (e: Throwable) {
						Log.e("KeyMail", "compose tool '$toolId' failed", e)
						Toast.makeText(this,
							"Couldn't open $toolName: ${e.javaClass.simpleName}${
								e.message?.let { " — $it" } ?: ""}",
							Toast.LENGTH_LONG).show()
					}
				}
			}

			// contact key import
			2 ->
			{
				with (target as MainActivity)
				{
					val armored = (_3 as EditText).text.toString().trim()
					val display = (_1 as EditText).text.toString().trim()
					val address = MainActivity.normalizeAddressInput((_2 as EditText).text.toString())
					// Only the armored key must be non-empty; the display name and the normalized
					// address are passed on as they are.
					if (armored.isEmpty())
					{
						setStatus("Paste an armored public key.", true)
					}
					else
					{
						runTask("Importing contact key...",
							SecureLinkOrPinTask(this, address, armored, display, 1),
							MailTaskDoneConsumer(this, 10))
					}
				}
			}

			// key file password
			3 ->
			{
				with (target as MainActivity)
				{
					val keyBytes = _3 as ByteArray
					val password = MainActivity.passwordChars(_1 as EditText)
					val confirm = MainActivity.passwordChars(_2 as EditText)
					// Each rejection path wipes both char arrays; on success they go to the task
					// instead. For example, a 7-character password fails here before the two
					// entries are compared.
					if (password.size < 8)
					{
						MainActivity.wipe(password, confirm)
						setStatus("Use at least 8 characters.", true)
					}
					else if (!password.contentEquals(confirm))
					{
						MainActivity.wipe(password, confirm)
						setStatus("Passwords don't match.", true)
					}
					else
					{
						// The task gets a clone of the key bytes while the callback keeps the
						// original array, so the two do not share one buffer.
						val keyCopy = keyBytes.clone()
						runTask("Saving...", PasswordRewrapTask(this, password,
							keyCopy, confirm), ResultCallback(this, 2, keyBytes))
					}
				}
			}

			// The esim and notes branches pass target, _1 to _3 and the view unchanged to their
			// screen's handler.
			8 -> (target as EsimActivity).onClickEsim(_1 as EditText, _2 as EditText,
				_3 as AlertDialog, view!!)

			9 -> (target as NotesActivity).onCreateFolderClicked(_1 as TextInputEditText,
				_2 as TextInputLayout, _3 as AlertDialog, view!!)
		}
	}
}
