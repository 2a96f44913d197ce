package co.misazo.app

import android.view.accessibility.AccessibilityEvent
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

internal class ViewAnimationRunnable(
    private val classId: Int,
    private val view: ImageView
) : Runnable {
    override fun run() {
        // classId 0 fades and scales the view in with slight overshoot; other values send a
        // hover-enter accessibility event.
        when (classId) {
            0 -> view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320)
            .setInterpolator(OvershootInterpolator(1.15f)).start()
            else -> view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
        }
    }
}
