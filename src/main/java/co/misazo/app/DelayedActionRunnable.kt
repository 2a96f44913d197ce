package co.misazo.app

import android.widget.EditText
import android.widget.ScrollView

/**
 * arg is handed to target with a meaning set by classId: 0 a scroll offset, 3 a hint string
 * resource id.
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

            3 -> {
                (target as EditText).setHint(arg)
            }
        }
    }
}
