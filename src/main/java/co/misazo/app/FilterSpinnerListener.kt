/*
 * Any selection in the listened spinner rebuilds target through owner.updateFilterTargetSpinner
 * from data, ignoring position and id. A cleared selection does nothing.
 */
package co.misazo.app

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class FilterSpinnerListener(
    private val owner: MainActivity,
    private val action: Spinner,
    private val target: Spinner,
    private val data: MainActivityFiltersData
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        owner.updateFilterTargetSpinner(action, target, data)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
