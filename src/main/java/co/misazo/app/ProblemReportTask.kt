package co.misazo.app

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView

/**
 * Runnable bound to the activity and one string: shows the last problem report, marks a
 * message read on the server, marks it removed locally, or deletes a draft.
 */
class ProblemReportTask(
    private val activity: MainActivity,
    private val text: String?,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Showing a dialog on a finishing activity can fail, so the report is skipped
                // then.
                if (!activity.isFinishing) {
                    val view = TextView(activity)
                    view.text = text
                    view.setTextIsSelectable(true)
                    view.typeface = Typeface.MONOSPACE
                    view.textSize = 10.0f
                    view.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
                    val scrollView = ScrollView(activity)
                    scrollView.addView(view)
                    AlertDialog.Builder(activity).setTitle("KeyMail problem report (last run)").setView(scrollView)
                        .setPositiveButton("Copy trace") { _, _ ->
                            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The clipboard receives the same text shown in the dialog.
                            clipboard.setPrimaryClip(ClipData.newPlainText("trace", text))
                        }
                        .setNegativeButton("Dismiss", null).show()
                }
            }
            // A 404 queues mode 2 on the io executor, unless the screen has closed, to mark the
            // message removed locally. All other failures are ignored.
            1 -> try { activity.api.updateMessage(text, null, true, null) } catch (e: ApiClient.ApiException) { if (e.statusCode == 404 && !activity.io.isShutdown) activity.io.execute(ProblemReportTask(activity, text, 2)) } catch (e: Exception) { }
            // singleton wraps the one id because markServerRemoved takes a collection.
            2 -> try { activity.localMail.markServerRemoved(activity.session!!.address, MainActivity.singleton(text)) } catch (e: Exception) { }
            // Failures are ignored, and no error reaches the user from here.
            3 -> try { activity.deleteDraftEverywhere(text) } catch (e: Exception) { }
            else -> MainActivity.onTextResult(activity, text)
        }
    }
}
