/*
 * Provides one Comparator whose ordering is chosen by classId, and each branch casts both
 * arguments to the type it sorts.
 */
package co.misazo.app

import eu.pelnemex.conversations.entities.Message

import org.webrtc.CameraEnumerationAndroid

class SortComparator(private val classId: Int) : Comparator<Any?> {
    /**
     * The activity argument is dropped.
     */
    constructor(activity: MainActivity, classId: Int) : this(classId)

    override fun compare(o1: Any?, o2: Any?): Int {
        return when (classId) {
            // Sorts newest first because o2 is compared to o1, and a missing date becomes an empty
            // string, which sorts last.
            0 -> ((o2 as MainActivityConversationSummary).latest.date ?: "").compareTo((o1 as MainActivityConversationSummary).latest.date ?: "")
            1 -> {
                val a = o1 as ByteArray
                val b = o2 as ByteArray
                // Shorter arrays sort first. Arrays of equal length are ordered by their first
                // differing byte, compared as signed values: [1, 2] comes before [1, 5] with a
                // result of -3, and 0x80 sorts before 0x01.
                if (a.size != b.size) a.size - b.size else {
                    a.indices.firstNotNullOfOrNull { i -> if (a[i] != b[i]) (a[i] - b[i]) else null } ?: 0
                }
            }
            2 -> ((o1 as NativeModels.MessageEnvelope).date ?: "").compareTo((o2 as NativeModels.MessageEnvelope).date ?: "")
            // Titles are trimmed and compared ignoring case, and a null title counts as empty.
            3 -> (MainActivity.contactTitle(o1 as NativeModels.Contact) ?: "").trim().compareTo((MainActivity.contactTitle(o2 as NativeModels.Contact) ?: "").trim(), ignoreCase = true)
            4 -> (o1 as Double).compareTo(o2 as Double)
            5 -> {
                val m1 = o1 as Message
                val m2 = o2 as Message
                val a = m1.timestamp
                val b = m2.timestamp
                // Earliest timestamp first; equal times return 0.
                if (a < b) -1 else if (a > b) 1 else 0
            }
            7 -> {
                val c1 = o1 as CameraEnumerationAndroid.CaptureFormat
                val c2 = o2 as CameraEnumerationAndroid.CaptureFormat
                // The widest capture format comes first.
                c2.width - c1.width
            }
            else -> (o1 as String).compareTo(o2 as String, ignoreCase = true)
        }
    }
}
