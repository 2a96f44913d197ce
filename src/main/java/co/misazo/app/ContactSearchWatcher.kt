/*
 * Live contact filter: each edit stores the query in owner.contactSearch, then rerenders list from
 * contacts. The store comes first, so rendering sees the new query.
 */
package co.misazo.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class ContactSearchWatcher(
    private val owner: MainActivity,
    private val list: LinearLayout,
    private val contacts: List<*>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        owner.contactSearch = s.toString()
        owner.renderContactList(list, contacts, owner.contactSearch)
    }
}
