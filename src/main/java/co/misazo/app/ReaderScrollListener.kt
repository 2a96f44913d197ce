/*
 * On each scroll, sets chatAtBottom when the view is within 48 dp of the content's end, and hides
 * the jump button there while showing it elsewhere.
 */
package co.misazo.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class ReaderScrollListener(
    private val content: LinearLayout?,
    private val scroll: ScrollView?,
    private val activity: MainActivity?,
) : View.OnScrollChangeListener {
    override fun onScrollChange(
        view: View?,
        i: Int,
        i2: Int,
        i3: Int,
        i4: Int,
    ) {
        // i2 is the new scroll Y, so this is the content left below the viewport, for example 2000
        // - (800 + 1100) = 100 px.
        val height: Int = this.content!!.height - (this.scroll!!.height + i2)
        val dp: Int = this.activity!!.dp(48)
        this.activity.chatAtBottom = height <= dp
        if (this.activity.readerJumpButton != null) {
            this.activity.readerJumpButton!!.visibility = (if (this.activity.chatAtBottom) View.GONE else View.VISIBLE)
        }
    }
}
