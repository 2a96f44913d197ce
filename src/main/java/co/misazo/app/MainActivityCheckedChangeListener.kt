/*
 * Routes a switch's checked change to one of two handlers chosen by classId. With 0 it drives the
 * device-only mail toggle on MainActivity, and the payload must be that Switch. Any other value
 * passes the payload, as a policy field, to CreatePolicyActivity.handlePolicyToggle. A classId
 * that does not match the activity or payload type throws ClassCastException on the cast.
 */
package co.misazo.app

import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.silento.chat.R

import global.omemo.app.miniapps.mydevices.CreatePolicyActivity
import global.omemo.app.miniapps.mydevices.MyDevicesClient

/** Checked-change listener shared by several screens; classId selects the handler. */
class MainActivityCheckedChangeListener(
    private val activity: AppCompatActivity,
    private val payload: Any,
    private val classId: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (classId) {
            0 -> {
                val main    = activity as MainActivity
                val toggle  = payload as Switch
                // Acts only when the new state differs from the stored setting. When the cancel
                // path unticks the switch, it is back at the stored value, so that second callback
                // does nothing.
                if (isChecked != main.deviceOnlyMail()) {
                    // Turning off applies at once with no prompt. Turning on changes nothing until
                    // the user confirms, with MailScreenActions(main, 28) as the confirm action
                    // and a Runnable that unticks the switch on cancel.
                    if (!isChecked) { main.setDeviceOnlyMail(false); main.showMailStorageSettings(); Toast.makeText(main, main.getString(R.string.km_future_mail_will_remain_encrypted_server), Toast.LENGTH_LONG).show() }
                    else main.styledConfirm(
                        "Keep mail on this device only?",
                        "KeyMail will remove each encrypted server copy only after it is saved on this device. You will not be able to restore that mail after a wipe, device loss, reset, or sign-out. Have your backup code ready, but remember that the backup code restores account keys, not device-only messages.",
                        "Use device-only storage",
                        MailScreenActions(main, 28),
                        Runnable { toggle.isChecked = false })
                }
            }
            else -> CreatePolicyActivity.handlePolicyToggle(activity as CreatePolicyActivity, payload as MyDevicesClient.PolicyField, buttonView, isChecked)
        }
    }
}
