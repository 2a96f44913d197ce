package co.misazo.app

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat

/**
 * target's type depends on classId: MainActivity or an EditText array. A mismatch throws
 * ClassCastException.
 */
class FocusChangeListener(
        private val classId: Int,
        private val target: Any,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (classId) {
            0 -> {
                // Only gaining focus schedules the scroll, 250 ms later rather than immediately.
                // Losing focus does nothing.
                if (hasFocus) {
                    (target as MainActivity).currentScreenScroll?.let { scroll ->
                        scroll.postDelayed(CrashCaptureLambda1(17, scroll), 250L)
                    }
                }
            }

            1 -> {
                // Hide the keyboard once none of the fields holds focus.
                if ((target as Array<EditText>).none { it.hasFocus() }) {
                    ContextCompat.getSystemService(v.context, InputMethodManager::class.java)
                            ?.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
    }
}
