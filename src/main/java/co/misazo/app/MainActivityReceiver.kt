package co.misazo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.appcompat.view.menu.BaseMenuWrapper
import androidx.work.impl.constraints.trackers.BroadcastReceiverConstraintTracker
import com.google.zxing.client.android.InactivityTimer
import global.omemo.app.miniapps.vpn.`VpnActivity$$ExternalSyntheticLambda7`
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase

/**
 * One class serves several registrations. receiverType decides how receiver is cast, so the pair
 * must match or onReceive throws ClassCastException.
 */
class MainActivityReceiver(
    val receiverType: Int,
    val receiver: Any
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (receiverType) {
            0 -> (receiver as MainActivity).refreshManagedBrandTheme()
            1 -> {
                val tree = receiver as BaseMenuWrapper
                tree.onChange()
            }
            2 -> {
                val tracker = receiver as BroadcastReceiverConstraintTracker
                tracker.onBroadcastReceive(intent)
            }
            3 -> {
                if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
                    // Not plugged in (or unknown) means running on battery.
                    val onBattery = intent.getIntExtra("plugged", -1) <= 0
                    // The battery state is posted to the timer's handler instead of being acted on
                    // inside onReceive.
                    val handler = (receiver as InactivityTimer).handler as Handler
                    handler.post(`VpnActivity$$ExternalSyntheticLambda7`(this, onBattery, 2))
                }
            }
            else -> {
                // Any type other than 0..3 is treated as a tile provider. Media actions other than
                // mount and unmount are ignored.
                val provider = receiver as MapTileFileStorageProviderBase
                val action = intent.action
                if (Intent.ACTION_MEDIA_MOUNTED == action) {
                    provider.onMediaMounted()
                } else if (Intent.ACTION_MEDIA_UNMOUNTED == action) {
                    provider.onMediaUnmounted()
                }
            }
        }
    }
}
