/*
 * Handles only the keyboard search action: it stores the trimmed query and reloads the mailbox. It
 * returns true to consume that action and false for any other action.
 */
package co.misazo.app

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

class SearchEditorActionListener(
    val activity: MainActivity,
    val searchField: EditText,
    val mailbox: Int
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        activity.mailboxSearch = searchField.text.toString().trim()
        activity.showMailbox(mailbox, false, false)
        return true
    }
}
