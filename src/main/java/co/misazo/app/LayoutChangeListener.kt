/*
 * Adjusts views after layout, with classId choosing the target. It can keep an image square, react
 * to size changes, or fit a bottom navigation item's badge and active indicator to its content.
 * Layout params are written only when a value actually changes, because assigning layoutParams
 * requests another layout that would call this listener again.
 */
package co.misazo.app

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.android.material.bottomnavigation.BottomNavigationItemView

class LayoutChangeListener(private val classId: Int, private val target: Any)
    : View.OnLayoutChangeListener {

    override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int) {
        when (classId) {
            0 -> {
                // Keeps the image square, sized to the laid-out view's height.
                val image = target as ImageView
                val actualHeight = bottom - top
                (image.layoutParams as LinearLayout.LayoutParams).apply {
                    // Skips a view with no height yet and one that is already square. For a height
                    // of 48, the image becomes 48 by 48.
                    if (actualHeight <= 0 || width == actualHeight && height == actualHeight) {
                    } else {
                        width = actualHeight
                        height = actualHeight
                        image.layoutParams = this
                    }
                }
            }

            1 -> {
                // Only a change of size posts the task; moving the view without resizing it does
                // not.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    view.post(CrashCaptureRunnable(20, target))
                }
            }

            else -> {
                target as BottomNavigationItemView
                val activeIndicator = target.activeIndicatorView
                val iconView = target.icon
                // Visibility 0 is View.VISIBLE. The badge is placed over the icon's drawing rect
                // only while the icon is shown.
                if (iconView.visibility == 0) {
                    target.badgeDrawable?.apply {
                        Rect().also { drawingRect ->
                            iconView.getDrawingRect(drawingRect)
                            setBounds(drawingRect)
                            updateBadgeCoordinates(iconView, null)
                        }
                    }
                }
                // Size of the content including its margins; the indicator grows to cover it.
                val containerParams = target.innerContentContainer.layoutParams as FrameLayout.LayoutParams
                // For content 100 wide with left and right margins of 8, containerWidth is 116.
                val containerWidth = right - left + containerParams.rightMargin + containerParams.leftMargin
                val containerHeight = bottom - top + containerParams.topMargin + containerParams.bottomMargin
                val edge = target.itemIconGravity == 1
                        && target.activeIndicatorExpandedDesiredWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                if (edge) {
                    val indicatorView = activeIndicator.layoutParams as FrameLayout.LayoutParams
                    var modified = false
                    if (target.activeIndicatorExpandedDesiredWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        if (activeIndicator.measuredWidth != containerWidth) {
                            target.run {
                                // Inside run, measuredWidth and the margin belong to the item.
                                // With containerWidth 116, desired width 64, item width 200 and
                                // margin 4, this gives max(116, min(64, 192)) = 116, so the
                                // indicator is never narrower than the content.
                                val expanded = maxOf(containerWidth, minOf(
                                        activeIndicatorDesiredWidth,
                                        measuredWidth - activeIndicatorMarginHorizontal * 2))
                                modified = true
                                indicatorView.width = expanded
                            }
                        }
                    }
                    // The height only grows to fit the content and is never reduced here.
                    if (activeIndicator.measuredHeight < containerHeight) {
                        indicatorView.height = containerHeight
                        modified = true
                    }
                    if (modified) {
                        activeIndicator.layoutParams = indicatorView
                    }
                }
            }
        }
    }
}
