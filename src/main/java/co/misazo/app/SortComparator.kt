package co.misazo.app

import com.google.common.collect.ComparisonChain

import eu.pelnemex.conversations.entities.Message
import eu.pelnemex.conversations.utils.Resolver
import eu.pelnemex.conversations.xmpp.jingle.transports.SocksByteStreamsTransport

import global.omemo.app.fleet.FleetClient
import global.omemo.app.fleet.FleetTrackerActivity
import global.omemo.app.miniapps.esim.EsimVault
import global.omemo.app.miniapps.mydevices.MyDevicesActivity
import global.omemo.app.miniapps.mydevices.MyDevicesClient
import global.omemo.app.miniapps.sports.SportsActivity
import global.omemo.app.miniapps.sports.SportsClient

import im.conversations.android.xmpp.EntityCapabilities
import im.conversations.android.xmpp.model.disco.info.Identity

import java.net.Inet4Address

import org.webrtc.CameraEnumerationAndroid

/**
 * One comparator for many element types; classId picks the branch, and each branch casts both
 * arguments to its own type, so a list of any other type throws ClassCastException.
 */
class SortComparator(private val classId: Int) : Comparator<Any?> {
    /**
     * The activity is not kept; only classId decides the ordering.
     */
    constructor(activity: MainActivity, classId: Int) : this(classId)

    override fun compare(o1: Any?, o2: Any?): Int {
        return when (classId) {
            // Newest first: o2 is compared to o1. Dates compare as strings, and a null date counts
            // as "", so it sorts after every non-empty date.
            0 -> ((o2 as MainActivity.ConversationSummary).latest.date ?: "").compareTo((o1 as MainActivity.ConversationSummary).latest.date ?: "")
            1 -> {
                val a = o1 as ByteArray
                val b = o2 as ByteArray
                // Shorter arrays always come first. For equal lengths the first differing byte
                // decides as a signed value, e.g. 0x7F vs 0x80 gives 127 - (-128) = 255, so 0x80
                // sorts first.
                if (a.size != b.size) a.size - b.size else {
                    a.indices.firstNotNullOfOrNull { i -> if (a[i] != b[i]) (a[i] - b[i]) else null } ?: 0
                }
            }
            // Oldest first, with a null date treated as "".
            2 -> ((o1 as NativeModels.MessageEnvelope).date ?: "").compareTo((o2 as NativeModels.MessageEnvelope).date ?: "")
            // Titles are trimmed and compared ignoring case; a null title counts as "".
            3 -> (MainActivity.contactTitle(o1 as NativeModels.Contact) ?: "").trim().compareTo((MainActivity.contactTitle(o2 as NativeModels.Contact) ?: "").trim(), ignoreCase = true)
            4 -> (o1 as Double).compareTo(o2 as Double)
            5 -> {
                val m1 = o1 as Message
                val m2 = o2 as Message
                val a = m1.timeSent
                val b = m2.timeSent
                // Earliest timeSent first; equal times return 0.
                if (a < b) -1 else if (a > b) 1 else 0
            }
            6 -> {
                val r1 = o1 as Resolver.Result
                val r2 = o2 as Resolver.Result
                // Lower priority first. Ties go to direct TLS first, then a result with an address
                // before one without, then IPv4 before any other address.
                val comparison = r1.priority - r2.priority
                if (comparison != 0) comparison
                else if (r1.directTls != r2.directTls) {
                    if (r1.directTls) -1 else 1
                } else if (r1.ip == null && r2.ip == null) {
                    0
                }
                else if (r1.ip != null && r2.ip != null) {
                    if (r1.ip is Inet4Address && r2.ip is Inet4Address) 0 else if (r1.ip is Inet4Address) -1 else 1
                } else if (r1.ip != null) {
                    -1
                } else {
                    1
                }
            }
            7 -> {
                val c1 = o1 as CameraEnumerationAndroid.CaptureFormat
                val c2 = o2 as CameraEnumerationAndroid.CaptureFormat
                // Widest format first.
                c2.width - c1.width
            }
            8 -> {
                val candidate1 = o1 as SocksByteStreamsTransport.Candidate
                val candidate2 = o2 as SocksByteStreamsTransport.Candidate
                // Highest candidate priority first.
                candidate2.priority.compareTo(candidate1.priority)
            }
            9 -> FleetTrackerActivity.compareTrackedUsers(o1 as FleetClient.TrackedUser, o2 as FleetClient.TrackedUser)
            10 -> EsimVault.compareSavedEsims(o1 as EsimVault.SavedEsim, o2 as EsimVault.SavedEsim)
            11 -> MyDevicesActivity.comparePeersByName(o1 as MyDevicesClient.Peer, o2 as MyDevicesClient.Peer)
            12 -> MyDevicesActivity.comparePeersByStatus(o1 as MyDevicesClient.Peer, o2 as MyDevicesClient.Peer)
            13 -> MyDevicesActivity.comparePeersByLastSeen(o1 as MyDevicesClient.Peer, o2 as MyDevicesClient.Peer)
            14 -> MyDevicesActivity.comparePeersById(o1 as MyDevicesClient.Peer, o2 as MyDevicesClient.Peer)
            15 -> SportsActivity.compareLeagues(o1 as SportsClient.League, o2 as SportsClient.League)
            16 -> (o1 as String).compareTo(o2 as String, ignoreCase = true)
            else -> {
                // Any classId not listed above treats both items as Identity. They are ordered by
                // category, type, xml:lang, then name, and the first attribute that differs
                // decides.
                val identity1 = o1 as Identity
                val identity2 = o2 as Identity
                ComparisonChain.ACTIVE.compare(
                    EntityCapabilities.blankNull(identity1.getAttribute("category")),
                    EntityCapabilities.blankNull(identity2.getAttribute("category"))
                ).compare(
                    EntityCapabilities.blankNull(identity1.getAttribute("type")),
                    EntityCapabilities.blankNull(identity2.getAttribute("type"))
                ).compare(
                    EntityCapabilities.blankNull(identity1.getAttribute("xml:lang")),
                    EntityCapabilities.blankNull(identity2.getAttribute("xml:lang"))
                ).compare(
                    EntityCapabilities.blankNull(identity1.getAttribute("name")),
                    EntityCapabilities.blankNull(identity2.getAttribute("name"))
                ).result()
            }
        }
    }
}
