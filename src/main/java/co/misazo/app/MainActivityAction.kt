package co.misazo.app

import android.content.ContextWrapper
import android.net.Uri
import android.widget.Toast

import co.silento.chat.R

import com.google.android.material.snackbar.Snackbar

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService
import eu.pelnemex.conversations.entities.Account
import eu.pelnemex.conversations.entities.Conversation
import eu.pelnemex.conversations.services.XmppConnectionService
import eu.pelnemex.conversations.ui.ImportBackupActivity
import eu.pelnemex.conversations.ui.TrustKeysActivity

import global.omemo.app.lock.LockScreenActivity
import global.omemo.app.miniapps.books.BookDetailActivity
import global.omemo.app.miniapps.books.BooksClient
import global.omemo.app.miniapps.notes.Note
import global.omemo.app.miniapps.notes.NoteEditorActivity
import global.omemo.app.miniapps.run.NewRunActivity

import java.io.File
import java.util.ArrayList

/**
 * Runnable that carries a component, one value and one flag; the mode selects the work.
 */
class MainActivityAction : Runnable {
    /**
     * The meaning of item and flag depends on mode. Every branch casts owner and item to the types
     * it expects.
     */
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
     * This differs from the first constructor only in argument order. Both build the same object.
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
                // Each id is handled on its own. Any failure is swallowed so the remaining ids are
                // still sent. A 404 marks that id removed locally instead. flag fills the argument
                // slot that ProblemReportTask mode 1 sets to true.
                for (index in 0 until ids.size) {
                    val id = ids[index] as String
                    try {
                        if (activity.localMail.serverResident(activity.session!!.method, id)) {
                            try { activity.api.updateMessage(id, null, flag, null) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.method, MainActivity.singleton(id)) }
                        }
                    } catch (e: Exception) { }
                }
            }
            // flag true logs the account out, and false only drops the connection hard.
            1 -> { val service = owner as XmppConnectionService; val account = item as Account; if (flag) service.logout(account) else account.xmppConnection.disconnectHard() }
            // The third argument is true only when the conversation's mode is 1.
            2 -> { val service = owner as XmppConnectionService; val conversation = item as Conversation; service.postProcessConversation(conversation, flag, conversation.mode == 1, null) }
            // flag reports whether the download succeeded. On failure item is not read.
            3 -> { val activity = owner as ImportBackupActivity; if (flag) activity.openBackupFileFromUri(Uri.fromFile(item as File), false) else Snackbar.make(activity.binding.coordinator, R.string.server_backup_download_failed, Snackbar.LENGTH_LONG).show() }
            // The camera hint toast is cancelled only when flag is false.
            4 -> { val activity = owner as TrustKeysActivity; val status = item as AxolotlService.FetchStatus; val hintToast = activity.mUseCameraHintToast; if (hintToast != null && !flag) { hintToast.cancel() }
                // Statuses other than these three show no toast.
                when (status) { AxolotlService.FetchStatus.SUCCESS_VERIFIED -> Toast.makeText(activity, R.string.all_omemo_keys_have_been_verified, Toast.LENGTH_LONG).show(); AxolotlService.FetchStatus.SUCCESS_TRUSTED -> Toast.makeText(activity, R.string.blindly_trusted_omemo_keys, Toast.LENGTH_LONG).show(); AxolotlService.FetchStatus.ERROR -> Toast.makeText(activity, R.string.error_fetching_omemo_key, Toast.LENGTH_SHORT).show(); else -> { } } }
            // Modes 5 to 8 and the fallback hand item and flag to static callbacks. Any unlisted
            // mode, including a negative one, goes to NewRunActivity.
            5 -> { LockScreenActivity.onKeyResult(owner as LockScreenActivity, item as ByteArray, flag) }
            6 -> BookDetailActivity.onEntryResult(owner as BookDetailActivity, item as BooksClient.Entry, flag)
            7 -> BookDetailActivity.onAdjustmentResult(owner as BookDetailActivity, item as BooksClient.InventoryAdjustment, flag)
            8 -> NoteEditorActivity.onNoteResult(owner as NoteEditorActivity, item as Note, flag)
            else -> NewRunActivity.onRunResult(owner as NewRunActivity, flag, item as String?)
        }
    }
}
