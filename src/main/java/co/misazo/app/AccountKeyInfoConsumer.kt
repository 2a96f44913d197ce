package co.misazo.app

import android.widget.TextView
import java.util.function.Consumer

/** Shows the account key's kind and its post-quantum state in a row of the security screen. */
class AccountKeyInfoConsumer : Consumer<Any?> {
    private val classId: Int
    private val captured: Any?
    constructor(activity: MainActivity, row: MainActivity.StatusRow) { this.captured = row; this.classId = 0 }

    override fun accept(o: Any?) {

        when (classId) {
            0 -> run {

        val row = captured as MainActivity.StatusRow
        // The postQuantum flag alone picks both labels: the account type text and the On/Off text.
        val info = o as OpenPgpService.KeyInfo
        (row.subtitle as TextView).text = (if (info.postQuantum) "Hybrid ML-KEM account" else "Classical OpenPGP account")
        (row.value as TextView).text = (if (info.postQuantum) "On" else "Off")

    }
        }
    }
}
