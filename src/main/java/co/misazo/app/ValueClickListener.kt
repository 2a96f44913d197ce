/*
 * Click handler whose action depends on classId. Ids 0, 1 and the default copy value to the
 * clipboard under different labels, and ids 3 and 4 start the same mailbox switch for value. Id 2
 * removes value from the compose recipients.
 */
package co.misazo.app

import android.text.TextUtils
import android.view.View

import java.util.ArrayList

class ValueClickListener(
    val activity: MainActivity,
    val value: String,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                activity.copyToClipboard("KeyMail recovery code", value)
            }
            1 -> {
                activity.copyToClipboard("KeyMail backup code", value)
            }
            2 -> {
                val dispatchMail = activity
                val updatedRecipients = ArrayList<String>()
                val splitTargets = MainActivity.parseRecipients(dispatchMail.composeToDraft)
                for (i in 0 until splitTargets.size) {
                    val target = splitTargets.get(i) as String

                    if (!target.equals(value, ignoreCase = true)) updatedRecipients.add(target)
                }
                // The remaining recipients are rejoined with ", " and the compose screen is
                // redrawn to show the new list.
                dispatchMail.composeToDraft = TextUtils.join(", ", updatedRecipients)
                dispatchMail.renderCompose()
            }
            3 -> {
                activity.runTask(
                    "Switching mailbox...",
                    ActivityTask(activity, value, 3),
                    MainActivityConsumer(activity, 28),
                )
            }
            4 -> {
                activity.runTask(
                    "Switching mailbox...",
                    ActivityTask(activity, value, 3),
                    MainActivityConsumer(activity, 28),
                )
            }
            else -> {
                activity.copyToClipboard("2FA recovery codes", value)
            }
        }
    }
}
