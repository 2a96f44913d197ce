/*
 * Places children left to right and wraps to a new row when the next child would pass the usable
 * width. hGap separates items within a row and vGap separates rows. onMeasure and onLayout apply
 * the same wrap rule, so a change to one must be matched in the other, or the measured height and
 * the placed rows disagree. GONE children take no space.
 */
package co.misazo.app

import android.view.View
import android.view.ViewGroup

class MainActivityFlowLayout(
    activity: MainActivity,
    val hGap: Int,
    val vGap: Int
) : ViewGroup(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val paddingX = paddingLeft + paddingRight
        val usable = maxOf(0, width - paddingX)
        var x = 0
        var y = 0
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) {
                continue
            }
            measureChild(
                child,
                MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // The x > 0 test keeps a child wider than the row on its own row. For example, with
            // usable 100 and hGap 10, widths 40, 40, 40 go at x 0 and 50, and the third wraps
            // because 100 + 40 > 100.
            if (x > 0 && x + childWidth > usable) {
                x = 0
                y += rowHeight + vGap
                rowHeight = 0
            }
            x += childWidth + hGap
            rowHeight = maxOf(rowHeight, childHeight)
        }
        y += rowHeight
        val contentHeight = paddingTop + paddingBottom + y
        // Width always takes the full spec size; only the height follows the content.
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startX = paddingLeft
        val usable = maxOf(0, width - paddingLeft - paddingRight)
        var x = startX
        var y = paddingTop
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) {
                continue
            }
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            if (x > startX && x + childWidth > startX + usable) {
                x = startX
                y += rowHeight + vGap
                rowHeight = 0
            }
            child.layout(x, y, x + childWidth, y + childHeight)
            x += childWidth + hGap
            rowHeight = maxOf(rowHeight, childHeight)
        }
    }
}
