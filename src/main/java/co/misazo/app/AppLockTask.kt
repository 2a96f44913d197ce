/*
 * Runs one app-lock step with the given secret bytes for MainActivity: classId 0 sets the lock up,
 * while 1 and any other value take the same unlock path. A resulting key is attached to the
 * provisioner and then resealed, in that order. The task returns the setup or key. In every
 * outcome the caller's secret array is passed to MainActivity.wipe before returning, so the caller
 * must not reuse it.
 */
package co.misazo.app

class AppLockTask(
        private val activity: MainActivity,
        private val bytes: ByteArray,
        private val classId: Int,
) : MainActivity.ThrowingTask {
    override fun run(): Any? {
        return when (classId) {
            0 -> {
                var setup: AppLock.Setup? = null
                try {
                    setup = activity.appLock.setupWithOmemoSecret(bytes)
                    activity.provisioner.attachAppLockKey(setup.dek)
                    activity.provisioner.resealAppLock()
                    // On success the key inside setup is not wiped; it is returned to the caller.
                    setup
                } catch (e: Exception) {
                    // setup is non-null only if setupWithOmemoSecret returned, so a later failure
                    // wipes its key before rethrowing.
                    if (setup != null) {
                        MainActivity.wipe(setup.dek)
                    }
                    throw e
                } finally {
                    MainActivity.wipe(bytes)
                }
            }

            1 -> {
                var dek: ByteArray? = null
                try {
                    dek = activity.appLock.unlockWithOmemoSecret(bytes)
                    // A null key skips attaching and resealing and is returned as null.
                    if (dek != null) {
                        activity.provisioner.attachAppLockKey(dek)
                        activity.provisioner.resealAppLock()
                    }
                } catch (e: Exception) {
                    MainActivity.wipe(dek)
                    throw e
                } finally {
                    MainActivity.wipe(bytes)
                }
                dek
            }

            else -> {
                var dek: ByteArray? = null
                try {
                    dek = activity.appLock.unlockWithOmemoSecret(bytes)
                    if (dek != null) {
                        activity.provisioner.attachAppLockKey(dek)
                        activity.provisioner.resealAppLock()
                    }
                } catch (e: Exception) {
                    MainActivity.wipe(dek)
                    throw e
                } finally {
                    MainActivity.wipe(bytes)
                }
                dek
            }
        }
    }
}
