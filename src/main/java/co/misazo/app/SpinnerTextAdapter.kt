/*
 * Spinner adapter over a string array that styles each row through owner.styleSpinnerText, passing
 * true for dropdown rows and false for the closed view. Recycled views are styled again on each
 * call. The TextView cast relies on simple_spinner_item being a single TextView.
 */
package co.misazo.app

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerTextAdapter(
    private val owner: MainActivity,
    context: MainActivity,
    items: Array<String>
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
    override fun getDropDownView(position: Int, converter: View?, top: ViewGroup): View {
        return (super.getDropDownView(position, converter, top) as TextView).apply {
            owner.styleSpinnerText(this, true)
        }
    }

    override fun getView(position: Int, converter: View?, parent: ViewGroup): View {
        return (super.getView(position, converter, parent) as TextView).apply {
            owner.styleSpinnerText(this, false)
        }
    }
}
