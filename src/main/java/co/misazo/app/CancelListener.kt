/*
 * Runs the callback when a dialog is cancelled, unless a shared flag already marks the dialog as
 * handled. Kind 0 reads the flag from a BooleanArray's first slot, and other kinds read an
 * AtomicBoolean.
 */
package co.misazo.app

import android.content.DialogInterface
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

class CancelListener(
    private val state: Serializable,
    private val runnable: Runnable?,
    private val kind: Int,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                // state must match kind, or the cast throws ClassCastException.
                val seen = state as BooleanArray
                if (!seen[0]) runnable?.run()
            }
            else -> {
                val consumed = state as AtomicBoolean
                if (!consumed.get()) runnable?.run()
            }
        }
    }
}
