/*
 * The public constructor stores its typed arguments as Any, and run casts them back before working
 * through the two lists in order: messages first, then drafts. A true flag deletes each message
 * outright, while false rewrites it into the trash folder using the session's wrap key. Each draft
 * is deleted locally and then recorded as a tombstone.
 */
package co.misazo.app


/** Deletes the selected messages (for good, or into Trash) and drafts on the device. */
class DeleteSelectionTask private constructor(
    val owner: Any,
    val primary: Any,
    val flag: Boolean,
    val secondary: Any,
) : MainActivity.ThrowingTask {
    constructor(activity: MainActivity, messageIds: ArrayList<*>, flag: Boolean, draftIds: ArrayList<*>) : this(activity as Any, messageIds as Any, flag, draftIds as Any)
    override fun run(): Void? {
        val activity = owner as MainActivity
        val messageIds = primary as ArrayList<*>
        val draftIds = secondary as ArrayList<*>
        for (item in messageIds) {
            val uid = item as String
            val m = activity.localMail
            // session!! throws if no session is open; ids handled before a failure stay changed,
            // since nothing is rolled back.
            val s = activity.session!!
            if (flag) {
                m.deleteMessage(s.address as String, uid)
            } else {
                m.updateMessage(s.address as String, s.wrapKey as String, uid, "trash", null, null, null, false)
            }
        }
        for (item in draftIds) {
            val draftId = item as String
            activity.localMail.deleteDraft(activity.session!!.address as String, draftId)
            // The tombstone is added only after the local delete returns, so a draft whose delete
            // throws gets no tombstone.
            activity.addDraftTombstone(draftId)
        }
        return null
    }
}
