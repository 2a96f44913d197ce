package co.misazo.app

/** Re-wraps the app lock's key under a new unique password, then wipes the secrets. */
class PasswordRewrapTask : MainActivity.ThrowingTask {
    /** The slots hold the activity, the new password, the key to re-wrap (named salt) and the confirmation. */
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?

    constructor(activity: MainActivity, password: CharArray, salt: ByteArray, confirmation: CharArray) {
        first = activity
        second = password
        third = salt
        fourth = confirmation
    }

    override fun run(): Any {
        val activity = first as MainActivity
        val password = second as CharArray
        val salt = third as ByteArray
        val confirmation = fourth as CharArray
        // Password, confirmation and salt are wiped even when rewrapping throws, so callers cannot
        // reuse these arrays after run().
        try { activity.appLock.rewrapPassword(password, salt, 2) }
        finally { MainActivity.wipe(password, confirmation); MainActivity.wipe(salt) }
        return true
    }
}
