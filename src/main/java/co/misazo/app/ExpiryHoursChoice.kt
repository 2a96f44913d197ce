/*
 * Stores the hour count at the chosen index as the compose expiry, then runs the change callback.
 */
package co.misazo.app

import java.util.function.IntConsumer

class ExpiryHoursChoice(
    private val activity: MainActivity?,
    private val hourValues: IntArray?,
    private val onChanged: Runnable?,
) : IntConsumer {
    override fun accept(i: Int) {
        this.activity!!.composeExpireHours = this.hourValues!![i]
        this.onChanged!!.run()
    }
}
