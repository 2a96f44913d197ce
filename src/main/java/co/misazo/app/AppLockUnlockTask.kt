/*
 * Unlocks the app lock with a secret and, when a key comes back, attaches that key to the
 * provisioner and reseals the app lock before returning it. The id picks the unlock method: 1 uses
 * the recovery unlock, while 0 and any other value use the normal unlock. In all three paths the
 * secret is wiped in finally, so it is cleared on success and on failure alike.
 */
package co.misazo.app

class AppLockUnlockTask(
    val activity: MainActivity,
    val secret: CharArray,
    val id: Int,
) : MainActivity.ThrowingTask {
    override fun run(): ByteArray? {
        when (id) {
            0 -> {
                var key: ByteArray? = null
                try {
                    key = this@AppLockUnlockTask.activity.appLock.unlock(secret)
                    if (key != null) {
                        this@AppLockUnlockTask.activity.provisioner.attachAppLockKey(key)
                        // Resealing runs only after the key is attached; if either call throws,
                        // the catch below wipes the key that was already returned by unlock and
                        // rethrows.
                        this@AppLockUnlockTask.activity.provisioner.resealAppLock()
                    }
                    return key
                } catch (e: Exception) {
                    // The key is only wiped on failure; on success it is handed to the caller.
                    MainActivity.wipe(key)
                    throw e
                } finally {
                    MainActivity.wipe(secret)
                }
            }
            // Same attach-and-reseal sequence as case 0, but the key comes from
            // unlockWithRecovery, so the secret here is whatever that method expects.
            1 -> {
                var key: ByteArray? = null
                try {
                    key = this@AppLockUnlockTask.activity.appLock.unlockWithRecovery(secret)
                    if (key != null) {
                        this@AppLockUnlockTask.activity.provisioner.attachAppLockKey(key)
                        this@AppLockUnlockTask.activity.provisioner.resealAppLock()
                    }
                    return key
                } catch (e: Exception) {
                    MainActivity.wipe(key)
                    throw e
                } finally {
                    MainActivity.wipe(secret)
                }
            }
        }
        // Reached for any id other than 0 or 1; it behaves exactly like case 0.
        var key: ByteArray? = null
        try {
            key = this@AppLockUnlockTask.activity.appLock.unlock(secret)
            if (key != null) {
                this@AppLockUnlockTask.activity.provisioner.attachAppLockKey(key)
                this@AppLockUnlockTask.activity.provisioner.resealAppLock()
            }
            return key
        } catch (e: Exception) {
            MainActivity.wipe(key)
            throw e
        } finally {
            MainActivity.wipe(secret)
        }
    }
}
