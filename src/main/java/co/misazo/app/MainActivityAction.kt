/*
 * Runs one of three jobs chosen by mode, and each job casts the owner and item to the types that
 * mode expects. Mode 0 updates every listed message on the server with the flag. Mode 5 passes the
 * item and flag to the lock screen handler, and any other mode passes them to the run screen
 * handler.
 */
package co.misazo.app

import android.content.ContextWrapper




import global.omemo.app.lock.LockScreenActivity
import global.omemo.app.miniapps.run.NewRunActivity

import java.util.ArrayList

/**
 * Runnable that carries a component, one value and one flag; the mode selects the work.
 */
class MainActivityAction : Runnable {
    private val mode: Int
    private val owner: ContextWrapper
    private val item: Any?
    private val flag: Boolean

    constructor(owner: ContextWrapper, item: Any?, flag: Boolean, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.item = item
        this.flag = flag
    }

    /**
     * Fills the same fields as the other constructor, with flag before item, so either argument
     * order builds the same action.
     */
    constructor(owner: ContextWrapper, flag: Boolean, item: Any?, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.flag = flag
        this.item = item
    }

    override fun run() {
        when (mode) {
            0 -> {
                val activity = owner as MainActivity
                val ids = item as ArrayList<*>
                for (index in 0 until ids.size) {
                    val id = ids[index] as String
                    try {
                        // Only ids that the local store marks as server-resident are sent. A 404
                        // marks that id removed locally, and any other failure skips to the next
                        // id.
                        if (activity.localMail.serverResident(activity.session!!.address, id)) {
                            try { activity.api.updateMessage(id, null, flag, null) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.address, MainActivity.singleton(id)) }
                        }
                    } catch (e: Exception) { }
                }
            }
            5 -> { LockScreenActivity.onKeyResult(owner as LockScreenActivity, item as ByteArray, flag) }
            else -> NewRunActivity.onRunResult(owner as NewRunActivity, flag, item as String?)
        }
    }
}
