/*
 * Callback that clears the selection, redraws the given mailbox, then hands the message ids,
 * permanent flag and draft ids to a MainActivityWork running on a thread named keymail-bulk-del.
 */
package co.misazo.app

import java.util.ArrayList
import java.util.function.Consumer

class DeleteSelectionConsumer(
    val activity: MainActivity,
    val mailbox: Int,
    val messageIds: ArrayList<*>,
    val permanent: Boolean,
    val draftIds: ArrayList<*>,
) : Consumer<Any?> {
    override fun accept(item: Any?) {
        this@DeleteSelectionConsumer.activity.clearSelectionState()
        this@DeleteSelectionConsumer.activity.showMailbox(mailbox, false, false)
        // The item passed to accept is ignored; all input comes from the constructor.
        Thread(MainActivityWork(this@DeleteSelectionConsumer.activity, messageIds, permanent, draftIds, 0), "keymail-bulk-del").start()
    }
}
