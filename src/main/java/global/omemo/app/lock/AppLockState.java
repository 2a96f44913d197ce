package global.omemo.app.lock;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-lifetime in-RAM state holder for the app lock.
 * <p>
 * The derived key is kept only in RAM while the user is unlocked; {@link #lock()} wipes it. The
 * unlock flow populates the key via {@link #unlock(byte[])}.
 * <p>
 * {@code lastBackgroundedAt == 0} is the "no-pending-auto-lock" sentinel; do not initialise it to
 * {@code System.currentTimeMillis()}.
 */
public final class AppLockState {
    /**
     * Created eagerly; every caller shares this one instance.
     */
    private static final AppLockState INSTANCE = new AppLockState();

    private volatile byte[] derivedKey;
    /**
     * Each process starts locked until unlock() receives a non-empty key.
     */
    private volatile boolean locked = true;
    /**
     * 0 = no pending auto-lock timer. Set on background, cleared on lock(), unlock() and
     * clearBackgroundMark(). Do NOT initialise to {@code System.currentTimeMillis()}.
     */
    private volatile long lastBackgroundedAt;

    private AppLockState() {
    }

    public static AppLockState get() {
        return INSTANCE;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns the derived key bytes or null when locked. The caller MUST NOT mutate the array;
     * mutations leak into the next reader.
     */
    @Nullable
    public byte[] getKey() {
        // This is the stored array itself. lock() zeroes that same array, so a reader still
        // holding it then sees zeros.
        return derivedKey;
    }

    /**
     * Stores a copy of the key. Callers may wipe their own array after this call to reduce live
     * copies. A null or empty key is ignored.
     */
    public synchronized void unlock(@Nullable final byte[] key) {
        // A null or empty key leaves the state unchanged, including staying locked.
        if (key == null || key.length == 0) return;
        // The previous key is zeroed before it is replaced.
        wipeKey();
        derivedKey = key.clone();
        locked = false;
        // Unlocking drops any pending mark, so an old background time cannot lock again right
        // after unlock.
        lastBackgroundedAt = 0;
    }

    /**
     * Wipes the stored key bytes and flips to locked.
     */
    public synchronized void lock() {
        wipeKey();
        locked = true;
        lastBackgroundedAt = 0;
    }

    /**
     * Not synchronized. Each call overwrites the earlier timestamp.
     */
    public void markBackgrounded() {
        lastBackgroundedAt = System.currentTimeMillis();
    }

    /**
     * Clears the pending-timer sentinel without changing lock state.
     * <p>
     * Called on every activity start after the auto-lock check, so one background mark triggers
     * auto-lock at most once.
     */
    public void clearBackgroundMark() {
        lastBackgroundedAt = 0L;
    }

    /**
     * @return true when the elapsed time since backgrounding meets or exceeds {@code autoLockSeconds}
     * AND a pending backgrounding timestamp exists (non-zero). Returns false when
     * {@code autoLockSeconds <= 0} or when no background has been recorded since the mark was last
     * cleared.
     */
    public boolean shouldAutoLock(final int autoLockSeconds) {
        if (autoLockSeconds <= 0) return false;
        final long last = lastBackgroundedAt;
        if (last == 0) return false; // no pending background mark
        // Integer division truncates. For example, 59 999 ms elapsed gives 59, so autoLockSeconds
        // = 60 does not lock yet. A clock set backwards gives a negative value, which never locks.
        final long elapsedSeconds = (System.currentTimeMillis() - last) / 1000L;
        return elapsedSeconds >= autoLockSeconds;
    }

    private void wipeKey() {
        if (derivedKey != null) {
            Arrays.fill(derivedKey, (byte) 0);
            derivedKey = null;
        }
    }
}
