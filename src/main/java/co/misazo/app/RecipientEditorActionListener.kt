/*
 * Commits the recipient field's text on any editor action, whatever the action id or key event,
 * and returns true so the action counts as handled.
 */
package co.misazo.app

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView

class RecipientEditorActionListener(
    val activity: MainActivity,
    val input: EditText,
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        this@RecipientEditorActionListener.activity.commitRecipient(input)
        return true
    }
}
