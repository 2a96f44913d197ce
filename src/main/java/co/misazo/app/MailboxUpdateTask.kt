package co.misazo.app

import java.util.ArrayList

internal class MailboxUpdateTask(
    private val activity: MainActivity,
    private val list: ArrayList<*>,
    private val flag: Boolean
) : MainActivity.ThrowingTask {
    /**
     * Applies flag to each selected id in turn; the null result carries no information.
     */
    override fun run(): Any? {
        for (selectedId in this.list) {
            val method = selectedId as String?
            activity.localMail.updateMessage(activity.session!!.address, activity.session!!.wrapKey, method, null, flag, null, null, false)
        }
        return null
    }
}
