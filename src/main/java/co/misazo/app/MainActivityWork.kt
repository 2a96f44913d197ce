/*
 * Runs follow-up work for the main screen, chosen by mode. Mode 0 goes through the message ids. It
 * deletes each server-resident message when flag is set and moves it to trash otherwise, then
 * deletes the listed drafts on the server. Mode 1 undoes a star change in the UI: it sets the
 * envelope and icon back to flag, resets the button's tag to false and shows a toast.
 */
package co.misazo.app

import android.widget.ImageButton
import android.widget.Toast

import co.silento.chat.R

import java.util.ArrayList

/**
 * Runnable that carries an owner, two values and one flag; the mode selects the work.
 */
class MainActivityWork : Runnable {
    private val mode: Int
    private val owner: Any?
    private val item: Any?
    private val extra: Any?
    private val flag: Boolean

    constructor(owner: Any?, item: Any?, flag: Boolean, extra: Any?, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.item = item
        this.flag = flag
        this.extra = extra
    }

    override fun run() {
        when (mode) {
            0 -> {
                // deletes or trashes messages on the server, then removes deleted drafts
                val activity = owner as MainActivity
                val ids = item as ArrayList<*>
                val draftIds = extra as ArrayList<*>
                val api = activity.api
                for (index in 0 until ids.size) {
                    val id = ids[index] as String
                    val localMail = activity.localMail
                    val session = activity.session
                    try {
                        if (flag) {
                            if (localMail.serverResident(session!!.address, id)) {
                                // A 404 means the message is already gone from the server, so it
                                // is marked removed locally instead of failing. Other errors end
                                // the attempt for this id silently, and the loop moves on.
                                try { api.deleteMessage(id) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.address, MainActivity.singleton(id)) }
                            }
                        } else if (localMail.serverResident(session!!.address, id)) {
                            try { api.updateMessage(id, "trash", null, null) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.address, MainActivity.singleton(id)) }
                        }
                    } catch (e: Exception) { }
                }
                for (index in 0 until draftIds.size) {
                    val id = draftIds[index] as String
                    // The tombstone is cleared after a successful delete or a 404. Any other
                    // failure keeps it.
                    try { api.deleteDraft(id); activity.clearDraftTombstone(id) } catch (e: ApiClient.ApiException) { if (e.statusCode == 404) activity.clearDraftTombstone(id) } catch (e: Exception) { }
                }
            }
            1 -> { val activity = owner as MainActivity; val envelope = item as NativeModels.MessageEnvelope; val button = extra as ImageButton; envelope.starred = flag; activity.updateMessageStarIcon(button, flag); button.tag = false; Toast.makeText(activity, activity.getString(R.string.km_couldn_t_update_star_check_connection), Toast.LENGTH_LONG).show() }
        }
    }
}
