/*
 * Applies a picked time to the shared calendar and keeps its date. For example, 14:05 becomes
 * 14:05:00.000 on that day.
 */
package co.misazo.app

import android.app.TimePickerDialog
import android.widget.TimePicker
import java.util.Calendar

class ScheduleTimeListener(
    private val activity: MainActivity,
    private val runnable: Runnable,
    private val calendar: Calendar,
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // The value is stored before the callback runs, so the callback reads the new time.
        activity.composeScheduleMillis = calendar.timeInMillis
        runnable.run()
    }
}
