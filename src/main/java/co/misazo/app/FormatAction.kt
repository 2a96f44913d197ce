/*
 * Maps a menu index to a text edit: list tags insert a prefix at the selection start, and other
 * tags wrap the selection in a marker.
 */
package co.misazo.app

import android.widget.EditText

import java.util.function.IntConsumer

/** Applies the chosen formatting action to the selection of the editor. */
class FormatAction(
    activity: MainActivity,
    private val editText: EditText,
    private val tags: Array<String>
) : IntConsumer {
    override fun accept(i: Int) {
        val tag = tags[i]
        val et = editText
        // Negative selection values become 0, and a reversed selection is put in order.
        val selStart = maxOf(0, et.selectionStart)
        val selEnd = maxOf(0, et.selectionEnd)
        val start = minOf(selStart, selEnd)
        val end = maxOf(selStart, selEnd)
        val ed = et.text
        if ("bullets" == tag) {
            ed.insert(start, if (start > 0 && ed[start - 1] != '\n') "\n- " else "- ")
            return
        }
        if ("numbered" == tag) {
            ed.insert(start, if (start > 0 && ed[start - 1] != '\n') "\n1. " else "1. ")
            return
        }
        // Bold uses "**", underline "_", and any other tag "*".
        var marker = if ("bold" == tag) "**" else "*"
        if ("underline" == tag) marker = "_"
        if (start == end) {
            ed.insert(start, marker + marker)
            et.setSelection(start + marker.length)
        } else {
            // The end marker goes in first so that start stays valid. For example, "**" around
            // 3..8 leaves 5..10 selected.
            ed.insert(end, marker)
            ed.insert(start, marker)
            et.setSelection(start + marker.length, end + marker.length)
        }
    }
}
