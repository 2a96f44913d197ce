/*
 * Handles the two-factor setup buttons: classId 0 copies the secret, and any other value opens the
 * otpauth URL in whatever app can handle it.
 */
package co.misazo.app

import android.content.Intent
import android.net.Uri
import android.view.View

class MainActivityTwoFactorClickListener(
	private val activity: MainActivity,
	private val setup: NativeModels.TwoFactorSetup,
	private val classId: Int
) : View.OnClickListener {

	override fun onClick(v: View) {
		when (classId) {
			0 -> {
				activity.copyToClipboard("2FA secret", setup.secret)
			}
			else -> {
				// If parsing or launching fails for any reason, an error status tells the user to
				// copy the secret instead.
				try {
					val uri = Uri.parse(setup.otpauthUrl)
					activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
				} catch (e: Exception) {
					activity.setStatus("No authenticator app opened. Copy the secret instead.", true)
				}
			}
		}
	}
}
