/*
 * Runs one mailbox step selected by classId: 0 calls showMailbox with the second flag false, and
 * any id other than 0 or 1 calls it with that flag true. Case 1 loads sidebar counts and posts
 * them to the main handler, passing this mailbox value as the runnable's generation.
 */
package co.misazo.app

class MailboxShowRunnable(
    val activity: MainActivity,
    val mailbox: Int,
    val classId: Int,
) : Runnable {
    override fun run() {
        when (this.classId) {
            0 -> {
                this.activity.showMailbox(this.mailbox, false, false)
            }
            1 -> {
                try {
                    // If loading the counts throws, nothing is posted and the sidebar keeps its
                    // old counts.
                    val counts = this.activity.loadSidebarCounts()
                    this.activity.main.post(SidebarCountsRunnable(this.activity, this.mailbox, counts, 0))
                } catch (e: Exception) {
                    // Sidebar counts are best effort.
                    return
                }
            }
            else -> {
                this.activity.showMailbox(this.mailbox, true, false)
            }
        }
    }
}
