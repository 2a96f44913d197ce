package co.misazo.app

import android.widget.LinearLayout
import android.widget.TextView

/**
 * External synthetic lambda used by MainActivity.
 *
 * @param classId A discriminator to determine which task to run.
 * 0: Finish a mailbox load and render the result if it is still the current load.
 * 1: Decrypt a message off the main thread and post the outcome to the UI.
 */
class MailboxDoneOrDecryptRunnable : Runnable {

    /**
     * Set to 0 or 1 by the constructor. arg1 and arg2 hold different types in each case.
     */
    val classId: Int
    val activity: MainActivity
    val arg1: Any?
    val generation: Int
    val arg2: Any?
    val view: TextView
    val mode: Int

    constructor(
        activity: MainActivity,
        bar: MainActivity.GlowBar?,
        generation: Int,
        result: MainActivity.MailboxLoadResult?,
        view: TextView,
        mode: Int,
    ) {
        this.classId = 0
        this.activity = activity
        this.arg1 = bar
        this.generation = generation
        this.arg2 = result
        this.view = view
        this.mode = mode
    }

    constructor(
        activity: MainActivity,
        env: NativeModels.MessageEnvelope,
        view: TextView,
        detail: LinearLayout,
        generation: Int,
        mode: Int,
    ) {
        this.classId = 1
        this.activity = activity
        this.arg1 = env
        this.view = view
        this.arg2 = detail
        this.generation = generation
        this.mode = mode
    }

    override fun run() {
        if (classId == 0) {
            val glow = arg1 as MainActivity.GlowBar?
            val result = arg2 as MainActivity.MailboxLoadResult?

            activity.mailSyncInProgress = false
            // The sync flag is cleared and the bar stopped even for a stale result, so a
            // superseded load never leaves the indicator running.
            glow?.stop()

            // A newer load changes mailboxLoadGeneration, and results from older loads are
            // dropped.
            if (generation == activity.mailboxLoadGeneration) {
                activity.renderMailboxResult(result, view, mode)
            }
        } else {
            val env = arg1 as NativeModels.MessageEnvelope
            val detail = arg2 as LinearLayout
            val uiHandler = activity.main

            val body: OpenPgpService.OpenedMessage = try {
                activity.decryptMessage(env)
            } catch (exception: Exception) {
                // Any exception posts the error to the UI and ends the task, so no body is posted.
                uiHandler.post(ErrorTextRunnable(activity, view, exception, 0))
                return
            }

            // The opened body is handed to the main thread together with this task's generation
            // and mode.
            uiHandler.post(MessageBodyRunnable(activity, detail, env, body, generation, mode))
        }
    }
}
