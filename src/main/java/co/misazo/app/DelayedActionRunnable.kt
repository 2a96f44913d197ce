package co.misazo.app

import android.widget.EditText
import android.widget.ScrollView

import androidx.core.content.res.CamUtils

import com.google.android.material.sidesheet.SideSheetBehavior

import global.omemo.app.miniapps.stocks.StocksActivity

/**
 * arg is handed to target with a meaning set by classId: a scroll offset, a settle state, a hint
 * string resource id, or a value for the callee.
 */
class DelayedActionRunnable(
        private val arg: Int,
        private val classId: Int,
        private val target: Any,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                (target as ScrollView).scrollY = arg
            }

            1 -> {
                (target as CamUtils).onFontRetrievalFailed(arg)
            }

            2 -> {
                val behave = target as SideSheetBehavior<*>
                // If the sheet's view has been released, no settle is started.
                behave.viewRef.get()?.let { behave.startSettling(it, arg, false) }
            }

            3 -> {
                (target as EditText).setHint(arg)
            }

            else -> {
                StocksActivity.onDelayedAction(target as StocksActivity, arg)
            }
        }
    }
}
