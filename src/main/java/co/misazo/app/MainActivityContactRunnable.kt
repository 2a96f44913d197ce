/*
 * Runs one of five contact actions, picked by classId: composing to the contact, a rename screen,
 * a verification task, returning to the detail screen, or deletion. The rename screen uses this
 * class with classId 3 as its back action. The remove confirmation in
 * MainActivityContactClickListener uses classId 4.
 */
package co.misazo.app

import android.graphics.Typeface
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import co.silento.chat.R

class MainActivityContactRunnable(
	private val activity: MainActivity,
	private val contact: NativeModels.Contact,
	private val classId: Int
) : Runnable {

	override fun run() {
		when (classId) {
			0 -> {
				activity.beginCompose(contact.contactAddress, "", "")
			}
			1 -> {
				val L: LinearLayout = activity.sectionScreen("Rename contact", contact.contactAddress, MainActivityContactRunnable(activity, contact, 3))
				L.addView(activity.formLabel("Name"))
				val nickname: TextView = activity.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Nickname")
				// A contact with no name starts with an empty field, so the text "null" is never
				// shown.
				nickname.setText(contact.name ?: "")
				L.addView(nickname)
				val save = activity.primaryButton(activity.getString(R.string.km_save_nickname))
				save.setOnClickListener(MailActionClickListener(activity, nickname, contact, 4))
				L.addView(save)
				// The shared status label is swapped for a new empty one, which is placed under
				// the save button on this screen.
				activity.status = activity.label("", 14, activity.SLATE, Typeface.NORMAL)
				L.addView(activity.status)
				activity.setScreen(L, false)
			}
			2 -> {
				activity.runTask(
						"Verifying contact...",
						ContactServerTask(activity, contact, 1),
						ContactDetailConsumer(activity, contact, 1)
				)
			}
			3 -> {
				activity.showContactDetail(contact)
			}
			else -> {
				// Every classId other than 0 to 3 deletes the contact. It runs ContactServerTask
				// mode 0 under a progress message and hands the result to MainActivityConsumer 15.
				activity.runTask(
						"Deleting contact...",
						ContactServerTask(activity, contact, 0),
						MainActivityConsumer(activity, 15)
				)
			}
		}
	}
}
