/*
 * Click listener whose action is picked by classId: 0 dismisses a dialog and then hands arg to a
 * consumer, and 1 applies one burn-time step to a conversation and closes its popup.
 */
package co.misazo.app

import android.app.Dialog
import android.view.View
import android.widget.PopupWindow

import eu.pelnemex.conversations.ui.BurnTimeCallback
import eu.pelnemex.conversations.ui.BurnTimeConsumer
import eu.pelnemex.conversations.ui.ConversationFragment


import java.util.function.IntConsumer

class ClickAction(
        private val target: Any,
        private val extra: Any,
        private val arg: Int,
        private val classId: Int,
) : View.OnClickListener {

    /**
     * Maps the fragment, index and popup onto target, arg and extra, fixing classId at 1.
     */
    constructor(fragment: ConversationFragment, i: Int, window: PopupWindow) : this(fragment, window, i, 1)

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                (target as Dialog).dismiss()
                (extra as IntConsumer).accept(arg)
            }

            1 -> {
                val fragment = target as ConversationFragment
                val window = extra as PopupWindow
                // An index outside the step table does nothing and leaves the popup open.
                if (arg in 0..<ConversationFragment.BURN_TIME_STEPS_SECONDS.size) {
                    BurnTimeConsumer(BurnTimeCallback(fragment)).accept(ConversationFragment.BURN_TIME_STEPS_SECONDS[arg])
                    window.dismiss()
                }
            }

        }
    }
}
