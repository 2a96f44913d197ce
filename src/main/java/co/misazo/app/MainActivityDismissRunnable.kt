/*
 * Runs when a task completes. It stops the activity bar if one exists and, for any classId other
 * than 0, also dismisses the operation dialog. Either way, it then hands the value to the
 * consumer.
 */
package co.misazo.app

import java.util.function.Consumer

class MainActivityDismissRunnable(
  val activity: MainActivity,
  val consumer: Consumer<Any?>,
  val value: Any?,
  val classId: Int
) : Runnable {

  override fun run() {
    when (classId) {
      0 -> {
        if (activity.activityBar != null) {
          activity.activityBar!!.stop()
        }
        consumer.accept(value)
      }
      else -> {
        if (activity.activityBar != null) {
          activity.activityBar!!.stop()
        }
        activity.dismissOperationDialog()
        consumer.accept(value)
      }
    }
  }
}
