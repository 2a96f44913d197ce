/*
 * Handles a click on a two-field form, chosen by classId. Branch 0 reads the password and
 * confirmation as char arrays. If the password is under 8 characters or the two differ, it wipes
 * both arrays and shows an error status. Otherwise it passes both to a background FieldTask. Other
 * branches normalize the address in the first field and, when it is non-empty, start a
 * key-discovery FieldTask with the second field.
 */
package co.misazo.app

import android.view.View
import android.widget.EditText

class TwoFieldFormClickListener(
  val activity: MainActivity,
  val first: EditText,
  val second: EditText,
  val classId: Int
) : View.OnClickListener {

  override fun onClick(view: View?) {
    when (classId) {
      0 -> {
        val password = MainActivity.passwordChars(first)
        val confirm = MainActivity.passwordChars(second)
        if (password.size < 8) {
          MainActivity.wipe(password, confirm)
          activity.setStatus("Use at least 8 characters.", true)
          return
        }
        if (!password.contentEquals(confirm)) {
          MainActivity.wipe(password, confirm)
          activity.setStatus("Passwords don't match.", true)
          return
        }

        activity.runTask("Encrypting KeyMail...", FieldTask(activity, password, confirm, 3), MainActivityConsumer(activity, 6))
      }
      else -> {
        val address = MainActivity.normalizeAddressInput(first.text.toString())
        if (address.isEmpty()) {
          activity.setStatus("Enter an email address.", true)
          return
        }
        activity.runTask("Discovering contact key...", FieldTask(activity, address, second, 5), MailTaskDoneConsumer(activity, 18))
      }
    }
  }
}
