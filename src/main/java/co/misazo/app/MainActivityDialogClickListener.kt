/*
 * Handles several dialog clicks, where the two untyped arguments mean different things for each
 * classId. Each branch casts them back, so a caller must pair classId with matching objects or a
 * ClassCastException is thrown. Cases 2 and 3 share an AtomicReference: case 2 records the account
 * picked in a list, and case 3 hands the stored account to a callback. Cases 4 and up forward to
 * static onDialogClick handlers of other screens.
 */
package co.misazo.app

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import eu.pelnemex.conversations.entities.Account
import eu.pelnemex.conversations.entities.Conversation
import eu.pelnemex.conversations.ui.util.PresenceSelector
import global.omemo.app.fleet.FleetTrackerActivity
import global.omemo.app.lock.AppLockSettingsDialogs
import global.omemo.app.miniapps.mydevices.MyDevicesClient
import global.omemo.app.miniapps.mydevices.PeerDetailActivity
import global.omemo.app.wipe.RemoteWipeActivity
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

class MainActivityDialogClickListener(
	private val first: Any?,
	private val classId: Int,
	private val second: Any?
) : DialogInterface.OnClickListener {

	@Suppress("UNCHECKED_CAST")
	override fun onClick(dialog: DialogInterface, which: Int) {
		when (classId) {
			0 -> {
				val activity = first as MainActivity
				val trace = second as String?
				activity.copyToClipboard("KeyMail crash", trace)
			}
			1 -> {
				val conversation = first as Conversation
				val listener = second as PresenceSelector.OnPresenceSelected?
				conversation.nextCounterpart = null
				if (listener != null) {
					listener.onPresenceSelected()
				}
			}
			2 -> {
				val selected = first as AtomicReference<Account?>
				val accounts = second as List<*>
				// which is the tapped item's position and indexes accounts directly, so the list
				// must be in the same order as the dialog items.
				selected.set(accounts[which] as Account?)
			}
			3 -> {
				val callback = first as Consumer<Account?>
				val selected = second as AtomicReference<*>
				// This passes whatever is stored, which is null if case 2 never set it and the
				// reference started empty.
				callback.accept(selected.get() as Account?)
			}
			4 -> {
				FleetTrackerActivity.onDialogClick(
						first as FleetTrackerActivity?,
						second as ArrayList<*>?,
						dialog,
						which
				)
			}
			5 -> {
				AppLockSettingsDialogs.onDialogClick(
						first as Activity?,
						second as Runnable?,
						dialog,
						which
				)
			}
			6 -> {
				PeerDetailActivity.onDialogClick(
						first as PeerDetailActivity?,
						second as EditText?,
						dialog,
						which
				)
			}
			7 -> {
				PeerDetailActivity.onDialogClick(
						first as PeerDetailActivity?,
						second as MyDevicesClient.Reissue?,
						dialog,
						which
				)
			}
			else -> {
				// Every classId above 7 lands here.
				RemoteWipeActivity.onDialogClick(
						first as RemoteWipeActivity?,
						second as String?,
						dialog,
						which
				)
			}
		}
	}
}
