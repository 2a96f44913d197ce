package co.misazo.app

import android.app.Dialog
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch

/**
 * Runnable that performs one of several small tasks, selected by [classId],
 * on the object passed as [target].
 */
class CrashCaptureLambda1(
    val classId: Int,
    val target: Any?,
) : Runnable {
    /**
     * The target must be the type the chosen branch casts to, otherwise run throws
     * ClassCastException.
     */
    override fun run() {
        when (classId) {
            0 -> SecureKdf.postCrash(target as String)
            13 -> (target as LinearLayout).animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180L)
                .setInterpolator(
                    DecelerateInterpolator(),
                ).start()
            14 -> (target as ViewGroup).animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(190L)
                .setInterpolator(
                    DecelerateInterpolator(),
                ).start()
            15 -> (target as Dialog).dismiss()
            16 ->
                (
                    target as ImageButton
                ).tag = false
            17 -> {
                val scrollView = target as ScrollView
                // Scrolls to the bottom of the first child; an empty ScrollView is left alone.
                if (scrollView.childCount > 0) {
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
                }
            }

            18 -> (target as Switch).setChecked(false)
        }
    }
}
