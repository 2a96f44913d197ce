/*
 * Reformats a code field as the user types. The text is uppercased, reduced to SecureKdf code
 * characters, capped at 17 and split by dashes before the indices in SecureKdf.SEPARATOR_OFFSETS.
 * The cursor is restored by counting code characters before it, not by raw position.
 */
package co.misazo.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class CodeFormattingWatcher(private val editText: EditText) : TextWatcher {
        /**
         * Set while the text is replaced, because replace fires afterTextChanged again on this
         * watcher; the guard makes that nested call return at once.
         */
        var formatting = false
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (formatting) {
                return
            }
            val cursor = editText.selectionStart
            // Number of code characters in front of the cursor, so the cursor can be restored after reformatting.
            val normalizedBefore = s?.let { edited ->
                var count = 0
                val end = max(0, min(cursor, edited.length))
                for (index in 0 until end) {
                    if (SecureKdf.isCodeCharacter(edited[index])) {
                        count += 1
                    }
                }
                min(count, 17)
            } ?: 0
            val normalized = s?.toString().orEmpty()
                .uppercase(Locale.ROOT)
                .filter(SecureKdf::isCodeCharacter)
                .take(17)
            val formatted = buildString {
                normalized.forEachIndexed { index, character ->
                    for (offset in 0 until 3) {
                        // Only the first three offsets are checked, and at most one dash goes
                        // before any character.
                        if (index == SecureKdf.SEPARATOR_OFFSETS[offset]) {
                            append('-')
                            break
                        }
                    }
                    append(character)
                }
            }
            // Text that is already formatted returns here, which also ends the pass after a
            // replace.
            if (formatted.contentEquals(s)) {
                return
            }
            formatting = true
            s?.replace(0, s.length, formatted)
            var nextCursor = 0
            // With no code characters before the old cursor, the cursor goes to 0. Otherwise it
            // lands after the same count of code characters and skips forward past dashes. For
            // example, two characters before it and a dash next puts it after the dash.
            if (formatted.isNotEmpty() && normalizedBefore > 0) {
                nextCursor = formatted.length
                var seen = 0
                for (index in formatted.indices) {
                    if (SecureKdf.isCodeCharacter(formatted[index])) {
                        seen += 1
                    }
                    if (seen == normalizedBefore) {
                        nextCursor = index + 1
                        while (nextCursor < formatted.length && !SecureKdf.isCodeCharacter(formatted[nextCursor])) {
                            nextCursor += 1
                        }
                        break
                    }
                }
            }
            editText.setSelection(nextCursor)
            formatting = false
        }
    }
