package co.misazo.app

import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity


/** Expands or folds one message of a conversation (selector 0, from the MainActivity constructor). */
class MessageExpandClickListener : View.OnClickListener {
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

		}
	}

}
