/*
 * Consumes the result of a background load for one message and builds the matching UI, chosen by
 * classId. Selector 0 takes an opened message and starts a forward compose with a quoted header.
 * Selector 1 takes folders and adds move buttons, and any other selector takes labels and adds add
 * or remove buttons. Both list screens clear the status line, show an empty-state note when the
 * list is empty, and always end with a manage button.
 */
package co.misazo.app

import android.graphics.Color
import android.widget.TextView

import java.util.function.Consumer

class MessageToolConsumer : Consumer<Any?> {
	private val activity: MainActivity
	private val envelope: NativeModels.MessageEnvelope
	private val classId: Int

	constructor(mainActivity: MainActivity, messageEnvelope: NativeModels.MessageEnvelope, i: Int) {
		classId = i
		activity = mainActivity
		envelope = messageEnvelope
	}

	override fun accept(obj: Any?) {
		when (classId) {
			0 -> {
				val openedMessage: OpenPgpService.OpenedMessage = obj as OpenPgpService.OpenedMessage
				val builder: StringBuilder = StringBuilder()
				builder.append("\n\n-------- Forwarded message --------\nFrom: ")
				val str: String? = envelope.from
				// A null sender or subject prints as empty text.
				builder.append(str ?: "").append("\nDate: ").append(MainActivity.formatDate(envelope.date)).append("\nSubject: ")
				val str2: String? = envelope.subject
				builder.append(str2 ?: "").append("\nTo: ")
				val to: List<String> = envelope.to
				val sb: StringBuilder = StringBuilder()
				// Joins the recipients with a comma and a space and no trailing separator, so [a,
				// b] gives "a, b" and an empty list gives "".
				val it: Iterator<String> = to.iterator()
				if (it.hasNext()) {
					while (true) {
						sb.append(it.next())
						if (!it.hasNext()) {
							break
						}
						sb.append(", ")
					}
				}
				builder.append(sb.toString()).append("\n\n").append(openedMessage.body)
				// The forward opens with an empty recipient, and the original subject goes through
				// prefixedSubject with "Fwd: ".
				activity.beginCompose("", MainActivity.prefixedSubject("Fwd: ", envelope.subject), builder.toString())
			}

			1 -> {
				val list: MutableList<NativeModels.MailFolder> = obj as MutableList<NativeModels.MailFolder>
				activity.status.setText("")
				if (list.isEmpty()) {
					activity.content.addView(activity.emptyState("No custom folders yet."))
				}
				val it3: MutableIterator<NativeModels.MailFolder> = list.iterator()
				while (it3.hasNext()) {
					val mailFolder: NativeModels.MailFolder = it3.next()
					val quietButton: TextView = activity.quietButton(
						(if (mailFolder.id == envelope.folderId) "Current: " else "Move to ") + mailFolder.name
					)
					quietButton.setOnClickListener(MailActionClickListener(this.activity, this.envelope, mailFolder, 3))
					activity.content.addView(quietButton)
				}
				val quietButton2: TextView = activity.quietButton("Manage folders")
				quietButton2.setOnClickListener(ListScreenButtonListener(this.activity, 7))
				activity.content.addView(quietButton2)
			}

			else -> {
				val list2: MutableList<NativeModels.Label> = obj as MutableList<NativeModels.Label>
				activity.status.setText("")
				if (list2.isEmpty()) {
					activity.content.addView(activity.emptyState("No labels yet."))
				}
				val it2: MutableIterator<NativeModels.Label> = list2.iterator()
				while (it2.hasNext()) {
					val label: NativeModels.Label = it2.next()
					// Each button toggles membership: a label already on the message offers
					// Remove, and contains is passed on so the listener knows which way to act.
					val contains: Boolean = envelope.labelIds.contains(label.id)
					val quietButton3: TextView = activity.quietButton((if (contains) "Remove " else "Add ") + label.name)
					val str3: String? = label.color
					var i: Int = activity.BLUE
					// A null color throws on !! and a malformed one throws in parseColor. Both are
					// caught, so the button keeps activity.BLUE.
					try {
						i = Color.parseColor(str3!!)
					} catch (_: Exception) {
					}
					quietButton3.setTextColor(i)
					quietButton3.setOnClickListener(
						MultiActionClickListener(
							this.activity, this.envelope, label, contains, 1,
						),
					)
					activity.content.addView(quietButton3)
				}
				val quietButton4: TextView = activity.quietButton("Manage labels")
				quietButton4.setOnClickListener(ListScreenButtonListener(this.activity, 3))
				activity.content.addView(quietButton4)
			}
		}
	}
}
