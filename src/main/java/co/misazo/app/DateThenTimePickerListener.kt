package co.misazo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker

import java.util.Calendar

/**
 * Second step of a date-then-time pick. The chosen date goes to PickedTimeListener together with
 * the runnable.
 */
internal class DateThenTimePickerListener(
    private val activity: MainActivity,
    private val runnable: Runnable,
    private val calendar: Calendar?
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(
        view: DatePicker?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        // Starts from the current moment, so every field except year, month and day keeps its
        // current value.
        val chosen: Calendar = Calendar.getInstance()
        chosen.set(Calendar.YEAR, year)
        chosen.set(Calendar.MONTH, monthOfYear)
        chosen.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val timeSetListener: TimePickerDialog.OnTimeSetListener =
            ScheduleTimeListener(activity, runnable, chosen)
        val timeDialog: TimePickerDialog = TimePickerDialog(
            activity,
            timeSetListener,
            calendar!!.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )
        timeDialog.show()
    }
}
