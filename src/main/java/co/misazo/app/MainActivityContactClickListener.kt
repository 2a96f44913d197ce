/*
 * Handles taps on a contact row: classId 0 opens the contact's detail screen, and any other value
 * asks for confirmation before removing the contact.
 */
package co.misazo.app

import android.view.View

class MainActivityContactClickListener(
	private val activity: MainActivity,
	private val contact: NativeModels.Contact,
	private val classId: Int
) : View.OnClickListener {

	override fun onClick(v: View) {
		when (classId) {
			0 -> {
				activity.showContactDetail(contact)
			}
			else -> {
				// Confirming runs MainActivityContactRunnable with classId 4, its delete branch,
				// and the cancel action is null.
				activity.styledConfirm(
						"Remove " + MainActivity.contactTitle(contact) + "?",
						"This also removes the pinned encryption key for " + contact.contactAddress + ".",
						"Remove",
						MainActivityContactRunnable(activity, contact, 4),
						null
				)
			}
		}
	}
}
