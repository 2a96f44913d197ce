package co.misazo.app

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import eu.pelnemex.conversations.ui.XmppActivity

import global.omemo.app.miniapps.crypto.CryptoAddressDetailActivity
import global.omemo.app.miniapps.oncall.ScheduleListActivity

/**
 * Selector 0 comes from the MainActivity constructor. With the XmppActivity constructor, 1
 * forwards to the CryptoAddressDetailActivity handler and any other value to the
 * ScheduleListActivity one.
 */
class MainActivityLambda291 : View.OnClickListener {
	private val activity: AppCompatActivity
	private val `$folder`: Any?
	private val `$r8$classId`: Int
	private val `-$plaintext`: View
	private val `$supported`: Any?
	private val `$unavailable`: Any?

	constructor(mainActivity: MainActivity, zArr: BooleanArray, linearLayout: LinearLayout, zArr2: BooleanArray, messageEnvelope: NativeModels.MessageEnvelope) {
		`$r8$classId` = 0
		activity = mainActivity
		`$folder` = zArr
		`-$plaintext` = linearLayout
		`$supported` = zArr2
		`$unavailable` = messageEnvelope
	}

	/**
	 * The casts in onClick depend on this slot assignment, so callers must pass views of the types
	 * cast there.
	 */
	constructor(xmppActivity: XmppActivity, textInputEditText: TextInputEditText, view: View, textView: TextView, callback: KeyEvent.Callback, i: Int) {
		`$r8$classId` = i
		activity = xmppActivity
		`$folder` = textInputEditText
		`$supported` = view
		`-$plaintext` = textView
		`$unavailable` = callback
	}

	public override fun onClick(view: View?) {
		when (`$r8$classId`) {
			0 -> {
				val mainActivity: MainActivity = activity as MainActivity
				val zArr: BooleanArray = `$folder` as BooleanArray
				val linearLayout: LinearLayout = `-$plaintext` as LinearLayout
				val zArr2: BooleanArray = `$supported` as BooleanArray
				val messageEnvelope: NativeModels.MessageEnvelope = `$unavailable` as NativeModels.MessageEnvelope
				// The single-element arrays are mutable flags shared with the caller. The first
				// tracks whether the section is expanded, the second whether decryption has
				// already started.
				zArr[0] = !zArr[0]
				linearLayout.setVisibility(if (zArr[0]) View.VISIBLE else View.GONE)
				// Decrypts only on the first expand. Later clicks just show or hide the already
				// filled layout.
				if (zArr[0] && !zArr2[0]) {
					zArr2[0] = true
					mainActivity.decryptMessageInto(linearLayout, messageEnvelope)
				}
			}

			1 -> CryptoAddressDetailActivity.`lambda$setupAutoReplySection$3`(activity as CryptoAddressDetailActivity?, `$folder` as TextInputEditText?, `$supported` as TextView?, `-$plaintext` as MaterialSwitch?, `$unavailable` as View?, view)
			else -> ScheduleListActivity.`lambda$showSwitchLauncherDialog$1`(activity as ScheduleListActivity?, `$folder` as TextInputEditText?, `$supported` as TextInputLayout?, `-$plaintext` as TextInputEditText?, `$unavailable` as AlertDialog?, view)
		}
	}

}
