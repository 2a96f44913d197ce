package co.misazo.app

import android.util.Log
import android.widget.ImageButton
import android.widget.Toast

import co.silento.chat.R

import eu.pelnemex.conversations.Config
import eu.pelnemex.conversations.entities.Account
import eu.pelnemex.conversations.utils.NetworkManager
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState
import eu.pelnemex.conversations.xmpp.manager.JingleManager
import eu.pelnemex.conversations.xmpp.manager.JingleMessageManager

import global.omemo.app.miniapps.books.BookDetailActivity
import global.omemo.app.miniapps.wallet.WalletSendActivity
import global.omemo.app.settings.UpdatesSettingsFragment
import global.omemo.app.updater.UpdaterClient

import java.util.ArrayList
import java.util.Arrays

/**
 * Runnable that carries an owner, two values and one flag; the mode selects the work.
 */
class MainActivityWork : Runnable {
    /**
     * Field meaning depends on mode. Each branch casts owner, item and extra to the types it
     * expects.
     */
    private val mode: Int
    private val owner: Any?
    private val item: Any?
    private val extra: Any?
    private val flag: Boolean

    /**
     * This constructor always selects mode 3.
     */
    constructor(activity: BookDetailActivity, firstValue: String?, secondValue: String?, flag: Boolean) {
        mode = 3
        owner = activity
        item = firstValue
        extra = secondValue
        this.flag = flag
    }

    constructor(owner: Any?, item: Any?, flag: Boolean, extra: Any?, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.item = item
        this.flag = flag
        this.extra = extra
    }

    /**
     * Here item is typed String?. It is used by modes whose branches read item as a string.
     */
    constructor(owner: Any?, flag: Boolean, item: String?, extra: Any?, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.flag = flag
        this.item = item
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
                // flag true deletes for good, and false moves the message to "trash". Only
                // server-resident ids are sent. A 404 marks the id removed locally. Other failures
                // are swallowed per id so the loop continues.
                for (index in 0 until ids.size) {
                    val id = ids[index] as String
                    val localMail = activity.localMail
                    val session = activity.session
                    try {
                        if (flag) {
                            if (localMail.serverResident(session!!.method, id)) {
                                try { api.deleteMessage(id) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.method, MainActivity.singleton(id)) }
                            }
                        } else if (localMail.serverResident(session!!.method, id)) {
                            try { api.updateMessage(id, "trash", null, null) } catch (e: ApiClient.ApiException) { if (e.statusCode != 404) throw e; activity.localMail.markServerRemoved(activity.session!!.method, MainActivity.singleton(id)) }
                        }
                    } catch (e: Exception) { }
                }
                // A draft's tombstone is cleared when the server deletes it or answers 404. Any
                // other failure leaves the tombstone in place.
                for (index in 0 until draftIds.size) {
                    val id = draftIds[index] as String
                    try { api.deleteDraft(id); activity.clearDraftTombstone(id) } catch (e: ApiClient.ApiException) { if (e.statusCode == 404) activity.clearDraftTombstone(id) } catch (e: Exception) { }
                }
            }
            // This reverts a failed star change: flag carries the previous state. It updates the
            // model and icon, clears the busy tag and tells the user.
            1 -> { val activity = owner as MainActivity; val envelope = item as NativeModels.MessageEnvelope; val button = extra as ImageButton; envelope.starred = flag; activity.updateMessageStarIcon(button, flag); button.tag = false; Toast.makeText(activity, activity.getString(R.string.km_couldn_t_update_star_check_connection), Toast.LENGTH_LONG).show() }
            2 -> {
                val manager = owner as JingleManager
                val proposal = item as JingleManager.RtpSessionProposal
                val account = extra as Account
                val rtpSessionProposals = manager.rtpSessionProposals
                val state = rtpSessionProposals[proposal]
                val tag = Config.LOGTAG
                Log.d(tag, "proposal state after timeout $state")
                // This acts only when flag is set and the proposal is still in device discovery. A
                // proposal that moved on, or is gone from the map (null state), is left alone.
                if (flag && Arrays.asList<JingleManager.DeviceDiscoveryState?>(JingleManager.DeviceDiscoveryState.SEARCHING, JingleManager.DeviceDiscoveryState.SEARCHING_ACKNOWLEDGED).contains(state)) {
                    // An active network hint means the peer was unreachable. Otherwise the device
                    // itself is treated as offline.
                    val endState = if (NetworkManager(manager.context).hint == NetworkManager.Hint.ACTIVE) RtpEndUserState.CONNECTIVITY_ERROR else RtpEndUserState.NO_INTERNET
                    Log.d(tag, "call proposal still in device discovery state after timeout")
                    // The terminal state is set before the proposal leaves the map. Peer and
                    // session id are kept for the notification and retraction below.
                    manager.setTerminalSessionState(proposal, endState)
                    val sessionId = proposal.sessionId
                    val with = proposal.with
                    rtpSessionProposals.remove(proposal)
                    proposal.callIntegration.error()
                    manager.writeLogMissedOutgoing(proposal.with, proposal.sessionId, null, System.currentTimeMillis())
                    manager.service.notifyJingleRtpConnectionUpdate(account, with, sessionId, endState)
                    (manager.connection.getManager(JingleMessageManager::class.java) as JingleMessageManager).retract(with, sessionId)
                }
            }
            // Modes 3 to 5 forward item, extra and flag to static callbacks. Any other mode goes
            // to UpdatesSettingsFragment.
            3 -> BookDetailActivity.onLookupResult(owner as BookDetailActivity, item as String?, extra as String?, flag)
            4 -> WalletSendActivity.onSendResult(owner as WalletSendActivity, flag, item as String?, extra as String?)
            else -> UpdatesSettingsFragment.onReleaseResult(owner as UpdatesSettingsFragment, flag, item as String?, extra as UpdaterClient.ReleaseInfo?)
        }
    }
}
