/*
 * Reacts to focus changes in a way chosen by classId. It can post a delayed task on the current
 * screen's scroll view, hide the keyboard, or update a Material end-icon delegate.
 */
package co.misazo.app

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat.Api23Impl

import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate

class FocusChangeListener(
        private val classId: Int,
        private val target: Any,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (classId) {
            0 -> {
                // Only gaining focus posts anything, after a 250 ms delay. If there is no current
                // scroll view, nothing is posted.
                if (hasFocus) {
                    (target as MainActivity).currentScreenScroll?.let { scroll ->
                        scroll.postDelayed(CrashCaptureRunnable(17, scroll), 250L)
                    }
                }
            }

            1 -> {
                // Hide the keyboard once none of the fields holds focus.
                if ((target as Array<EditText>).none { it.hasFocus() }) {
                    Api23Impl.getSystemService(v.context, InputMethodManager::class.java)
                            ?.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }

            // The icon follows the delegate's own visibility rule, not the hasFocus argument.
            2 -> {
                (target as ClearTextEndIconDelegate).animateIcon(target.shouldBeVisible())
            }

            else -> {
                val delegation = target as DropdownMenuEndIconDelegate
                // The focus flag is set before refreshIconState so the refresh sees the new state.
                // Losing focus also unchecks the icon and clears the dirty flag.
                delegation.editTextHasFocus = hasFocus
                delegation.refreshIconState()
                if (!hasFocus) {
                    delegation.setEndIconChecked(false)
                    delegation.dropdownPopupDirty = false
                }
            }
        }
    }
}
