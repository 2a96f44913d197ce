/*
 * Finishes one of three app-lock unlock flows, picked by classId, and then continues with the
 * supplied runnable or a default screen. Every success sets unlockedThisSession. Key bytes passed
 * in the argument are wiped once they are no longer needed. The exception is the shared-password
 * choice screen, which hands the key to its buttons' listeners.
 */
package co.misazo.app

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import co.silento.chat.R
import java.util.function.Consumer

class MainActivityUnlockConsumer(
	private val activity: MainActivity,
	private val runnable: Runnable?,
	private val classId: Int
) : Consumer<Any?> {

	override fun accept(argument: Any?) {
		when (classId) {
			// Branch 0 ignores its argument. With no runnable, it resumes or activates when there
			// is no session, and otherwise opens app-lock management.
			0 -> {
				activity.unlockedThisSession = true
				activity.setSensitiveWindow(false)
				Toast.makeText(activity, activity.getString(R.string.km_keymail_now_uses_shared_app_password), Toast.LENGTH_SHORT).show()
				if (runnable != null) {
					runnable.run()
				} else if (activity.session == null) {
					activity.resumeOrActivate()
				} else {
					activity.showAppLockManage()
				}
			}
			1 -> {
				val unlockKey = argument as ByteArray?
				if (unlockKey == null) {
					activity.setStatus("Incorrect password.", true)
				} else {
					activity.unlockedThisSession = true
					// With passwordMode 2, the key is wiped and the flow continues at once. Any
					// other mode first offers a choice between the shared app password and the
					// current one.
					if (activity.appLock.passwordMode() != 2) {
						activity.setSensitiveWindow(true)
						val L: LinearLayout = activity.appLockScreen(
								"Choose your password setup",
								"KeyMail can now use your shared app password without receiving or storing it."
						)
						val choice: ViewGroup = activity.elevatedCard(activity.dp(24), activity.dp(22))
						val info: TextView = activity.label(
								activity.getString(R.string.km_use_shared_app_password_automatic_unlocking),
								14,
								activity.SLATE,
								Typeface.NORMAL
						)
						info.setLineSpacing(activity.dp(2).toFloat(), 1.0f)
						choice.addView(info)
						val accept = activity.primaryButton(activity.getString(R.string.km_use_shared_app_password))
						// Both buttons use the same listener class. The swapped argument order
						// selects a different constructor, and so the other choice.
						accept.setOnClickListener(OmemoBridgeOrSaveClickListener(
								activity,
								runnable,
								unlockKey
						))
						choice.addView(accept)
						val keep = activity.secondaryFullButton("Keep my current password unique")
						keep.setOnClickListener(OmemoBridgeOrSaveClickListener(
								activity,
								unlockKey,
								runnable
						))
						choice.addView(keep)
						L.addView(choice)
						activity.setScreen(L, true)
					} else {
						MainActivity.wipe(unlockKey)
						activity.setSensitiveWindow(false)
						// This path needs a non-null runnable, unlike branch 0 and the last
						// branch.
						runnable!!.run()
					}
				}
			}
			else -> {
				// A null secret means the shared password failed, and the user is pointed to the
				// recovery code.
				val sharedSecret = argument as ByteArray?
				if (sharedSecret == null) {
					activity.setStatus(
							"Your shared app password could not unlock this KeyMail installation. Use your KeyMail recovery code.",
							true
					)
				} else {
					// The secret is wiped before anything else runs, so the continuation never
					// receives it.
					MainActivity.wipe(sharedSecret)
					activity.unlockedThisSession = true
					activity.setSensitiveWindow(false)
					if (runnable != null) {
						runnable.run()
					} else {
						activity.resumeOrActivate()
					}
				}
			}
		}
	}
}
