/*
 * Only receiverType 0 is handled: it refreshes the brand theme on a MainActivity receiver. Other
 * types ignore broadcasts.
 */
package co.misazo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MainActivityReceiver(
    val receiverType: Int,
    val receiver: Any
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (receiverType) {
            0 -> (receiver as MainActivity).refreshManagedBrandTheme()
        }
    }
}
