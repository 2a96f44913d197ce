/*
 * Forwards the full text to sink after every edit; a null Editable arrives as the string "null".
 */
package co.misazo.app

import android.text.Editable
import android.text.TextWatcher
import java.util.function.Consumer

class ConsumerTextWatcher(private val sink: Consumer<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = sink.accept(s.toString())
}
