/*
 * Runs the click action chosen by classId on the captured object: dismissing a dialog, running a
 * ComposeToolbarAction (ids 2 and 3), or the adapter's archived-row callback if one is set. Other
 * ids do nothing.
 */
package co.misazo.app

class RunCapturedClickListener(val classId: Int, val captured: Any) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {

        when (classId) {
            0 -> run {
                (captured as android.app.Dialog).dismiss()
            }
            2 -> run {
        (captured as ComposeToolbarAction).run()
    }
            3 -> run {
        (captured as ComposeToolbarAction).run()
    }
            7 -> run {
        val onArchivedRowClickListener = (captured as eu.pelnemex.conversations.ui.adapter.ConversationAdapter).archivedRowClick
                onArchivedRowClickListener?.run()
    }
        }
    }
}
