/*
 * Marks flags[0] as handled before dismissing the dialog and running the callback, so a
 * CancelListener sharing that array skips its own callback.
 */
package co.misazo.app

import android.app.Dialog

class DismissFlagRunnable(
    private val flags: BooleanArray,
    private val dialog: Dialog,
    private val runnable: Runnable?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                flags[0] = true
                dialog.dismiss()
                runnable?.run()
            }
            else -> {
                flags[0] = true
                dialog.dismiss()
                // Kinds other than 0 require a non-null runnable.
                runnable!!.run()
            }
        }
    }
}
