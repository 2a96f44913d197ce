/*
 * Each click shows or hides one conversation message's detail view. The message is decrypted into
 * that view only on its first expansion. The one-element boolean arrays are mutable flags shared
 * with whoever created them, so the state lasts across clicks.
 */
package co.misazo.app

import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity


/** Expands or folds one message of a conversation (selector 0, from the MainActivity constructor). */
class MessageExpandClickListener : View.OnClickListener {
	private val activity: AppCompatActivity
	private val expanded: Any?
	private val classId: Int
	private val detail: View
	private val decryptStarted: Any?
	private val envelope: Any?

	constructor(mainActivity: MainActivity, zArr: BooleanArray, linearLayout: LinearLayout, zArr2: BooleanArray, messageEnvelope: NativeModels.MessageEnvelope) {
		classId = 0
		activity = mainActivity
		expanded = zArr
		detail = linearLayout
		decryptStarted = zArr2
		envelope = messageEnvelope
	}

	public override fun onClick(view: View?) {
		when (classId) {
			0 -> {
				val mainActivity: MainActivity = activity as MainActivity
				val zArr: BooleanArray = expanded as BooleanArray
				val linearLayout: LinearLayout = detail as LinearLayout
				val zArr2: BooleanArray = decryptStarted as BooleanArray
				val messageEnvelope: NativeModels.MessageEnvelope = envelope as NativeModels.MessageEnvelope
				// The flag is flipped first, so the visibility and the decrypt check both see the
				// new state.
				zArr[0] = !zArr[0]
				linearLayout.setVisibility(if (zArr[0]) View.VISIBLE else View.GONE)
				// decryptStarted is set before the call, so a later expansion never starts a
				// second decrypt; reopening the message reuses the filled view.
				if (zArr[0] && !zArr2[0]) {
					zArr2[0] = true
					mainActivity.decryptMessageInto(linearLayout, messageEnvelope)
				}
			}

		}
	}

}
