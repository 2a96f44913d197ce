/*
 * What target holds decides which role runs: as an accessibility command it sets a
 * SideSheetBehavior's state to arg, and as a ThrowingTask it calls loadMailboxMessages(arg) on a
 * MainActivity.
 */
package co.misazo.app

import android.view.View

import androidx.core.view.accessibility.AccessibilityViewCommand

import com.google.android.material.sidesheet.SideSheetBehavior

class MailboxMessagesTask : MainActivity.ThrowingTask, AccessibilityViewCommand {
    private val arg: Int
    private val target: Any
    constructor(i: Int, target: Any) { this.target = target; this.arg = i }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        (this.target as SideSheetBehavior<*>).state = arg
        return true
    }

    override fun run(): Any? {
        return (this.target as MainActivity).loadMailboxMessages(arg)
    }
}
