/*
 * Whenever the reader's layout changes while chatAtBottom is true, posts a scroll to the new
 * bottom, so growing content stays pinned there.
 */
package co.misazo.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class ReaderLayoutChangeListener(
    private val content: LinearLayout?,
    private val scroll: ScrollView?,
    private val activity: MainActivity?,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        i: Int,
        i2: Int,
        i3: Int,
        i4: Int,
        i5: Int,
        i6: Int,
        i7: Int,
        i8: Int,
    ) {
        if (this.activity!!.chatAtBottom) {
            // The scroll is posted rather than run now, so it reads the content height later in
            // the message queue.
            this.scroll!!.post(ScrollToBottomRunnable(this.scroll, content, 1))
        }
    }
}
