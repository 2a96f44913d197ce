/*
 * Puts the exception, formatted by MainActivity.prettyError, into the TextView. Both kinds set the
 * same text.
 */
package co.misazo.app

import android.widget.TextView

class ErrorTextRunnable(
    activity: MainActivity,
    private val view: TextView,
    private val e: Exception,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> view.setText(MainActivity.prettyError(e))
            else -> view.setText(MainActivity.prettyError(e))
        }
    }
}
