package global.omemo.app.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.persistance.DbKeyProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SQLCipher rekey helpers for the db-at-rest binding.
 * <p>
 * Deferred two-phase scheme:
 * <ol>
 *   <li>{@link #scheduleRekey} sets the "pending" flag and records {@code sourceKey}. No DB I/O.</li>
 *   <li>{@link #consumePendingRekey} later rekeys the DB file from the recorded source key to the
 *       given key via {@code sqlcipher_export} and clears the pending flag.</li>
 * </ol>
 * {@link #rekey} rekeys in place with {@code PRAGMA rekey}.
 */
public final class DbRekeyHook {

    /**
     * The pending flag and the prior key live together in this file. clear() on it drops both.
     */
    private static final String PREFS    = "rekey_state";
    private static final String KEY_PENDING         = "rekey_pending";
    private static final String KEY_SOURCE_KEY_HEX  = "rekey_source_key_hex"; // hex-encoded prior key

    private DbRekeyHook() {}

    /**
     * Schedules a deferred rekey.
     * <p>
     * Persists a "pending" SharedPreferences flag + the prior key. No DB I/O on the calling thread.
     *
     * @param context   application context
     * @param sourceKey current DB key bytes to rekey FROM
     */
    public static void scheduleRekey(@NotNull final Context context,
                                     @NotNull final byte[] sourceKey) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // commit() puts the flag and the key on disk before returning. A second call before
        // consumePendingRekey replaces the recorded source key.
        prefs
                .edit()
                .putBoolean(KEY_PENDING, true)
                .putString(KEY_SOURCE_KEY_HEX, toHex(sourceKey))
                .commit();
    }

    /**
     * Checks for a pending rekey (set by a prior {@link #scheduleRekey} call) and completes it by
     * exporting the DB into a file keyed with {@code newKeyBytes} and replacing the original.
     * <p>
     * The pending state is cleared when the DB file is missing, when the source key equals the new
     * key, or after a successful rekey. On failure it is kept.
     *
     * @param context     application context
     * @param newKeyBytes new (active) DB key bytes
     * @return {@code true} if a rekey was performed; {@code false} otherwise
     */
    public static boolean consumePendingRekey(@NotNull final Context context,
                                              @NotNull final byte[] newKeyBytes) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_PENDING, false)) return false;
        final String sourceKeyHex = prefs.getString(KEY_SOURCE_KEY_HEX, null);
        if (sourceKeyHex == null) {
            // Corrupted state — clear and return without rekey
            prefs.edit().clear().apply();
            return false;
        }
        // This runs before the try. A stored value that is not hex throws NumberFormatException to
        // the caller, and the pending state is left as it is.
        final byte[] sourceKeyBytes = fromHex(sourceKeyHex);
        try {
            final File dbFile = context.getDatabasePath("history");
            if (!dbFile.exists()) {
                prefs.edit().clear().apply();
                return false;
            }
            // If source == new, nothing to do
            if (java.util.Arrays.equals(sourceKeyBytes, newKeyBytes)) {
                prefs.edit().clear().apply();
                return false;
            }
            // Throws on any failure. The flag then stays set, so the next call retries from the
            // same source key.
            rekeyViaExport(dbFile, sourceKeyBytes, newKeyBytes);
            Log.i(Config.LOGTAG, "DbRekeyHook: deferred rekey via sqlcipher_export ok");
            // Synchronous commit() rather than apply(), so the cleared flag is on disk before returning.
            prefs.edit().clear().commit();
        } catch (final Throwable t) {
            Log.e(Config.LOGTAG, "DbRekeyHook: deferred rekey failed", t);
            // The pending flag stays set.
            return false;
        } finally {
            // The decoded source key is zeroed on every path. newKeyBytes belongs to the caller
            // and is not wiped.
            java.util.Arrays.fill(sourceKeyBytes, (byte) 0);
        }
        // Returns true only after the exported file has been renamed into place.
        return true;
    }

    /**
     * Rekeys the DB in place: checkpoints the WAL, runs {@code PRAGMA rekey}, then closes and clears
     * the {@code DatabaseBackend} instance so it reopens with the new key.
     *
     * @param context      application context
     * @param currentKey   current SQLCipher passphrase bytes (null for the device seed)
     * @param newKey       new SQLCipher passphrase bytes (null for the device seed)
     */
    public static void rekey(@NotNull final Context context,
                             @Nullable final byte[] currentKey,
                             @Nullable final byte[] newKey) {
        // A null key on either side means the device seed from DbKeyProvider.
        final byte[] oldKey = currentKey != null
                ? currentKey
                : DbKeyProvider.getOrCreateDeviceSeed(context);
        final byte[] newKeyResolved = newKey != null
                ? newKey
                : DbKeyProvider.getOrCreateDeviceSeed(context);

        // This return comes before the try, so the DatabaseBackend instance is not reset in this
        // case.
        if (java.util.Arrays.equals(oldKey, newKeyResolved)) return; // no-op

        try {
            final File dbFile = context.getDatabasePath("history");
            if (!dbFile.exists()) {
                Log.i(Config.LOGTAG, "DbRekeyHook: no DB file to rekey");
                return;
            }

            // Drain the WAL into the main DB, then rekey the pages in place.
            final net.zetetic.database.sqlcipher.SQLiteDatabase db =
                    net.zetetic.database.sqlcipher.SQLiteDatabase.openDatabase(
                            dbFile.getAbsolutePath(),
                            DbKeyProvider.toSqlcipherRawKey(oldKey),
                            null, SQLiteDatabase.OPEN_READWRITE, null, null);
            try {
                // The TRUNCATE checkpoint moves pages still in the WAL into the main file and
                // empties the WAL before the pages are rekeyed.
                db.rawExecSQL("PRAGMA wal_checkpoint(TRUNCATE)");
                db.rawExecSQL("PRAGMA rekey = \"x'" + toHex(newKeyResolved) + "'\"");
                Log.i(Config.LOGTAG, "DbRekeyHook: PRAGMA rekey ok");
            } finally {
                db.releaseReference();
            }
        } catch (final Throwable t) {
            Log.e(Config.LOGTAG, "DbRekeyHook: rekey failed", t);
            // Failures reach the caller as an unchecked exception. The finally block still resets
            // the backend.
            throw new RuntimeException("rekey failed", t);
        } finally {
            // This also runs when the DB file is missing, not only after a rekey.
            closeAndResetDbInstance();
        }
    }

    /**
     * Closes the {@code DatabaseBackend} singleton and sets its {@code instance} field to null
     * (reflection) so it is reopened on next access. Best-effort; errors are ignored.
     */
    private static void closeAndResetDbInstance() {
        try {
            Field f = null;
            try {
                f = DatabaseBackend.class
                        .getDeclaredField("instance");
            } catch (final NoSuchFieldException ignored) {
                // Without the field, nothing is closed or reset.
                return; // field renamed or inlined away; nothing to rewire
            }
            f.setAccessible(true);
            final Object current = f.get(null);
            if (current != null) {
                final Method close = DatabaseBackend.class
                        .getMethod("close");
                // The instance is closed, then the field is set to null, so the next access opens
                // a new instance with the current key.
                close.invoke(current);
                f.set(null, null);
            }
        } catch (final Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Uses {@code sqlcipher_export} to rekey the DB at {@code dbFile} from {@code sourceKeyBytes} to
     * {@code newKeyBytes}: exports into a tmp file keyed with the new key and renames the tmp file
     * over the original.
     */
    private static void rekeyViaExport(@NotNull final File dbFile,
                                       @NotNull final byte[] sourceKeyBytes,
                                       @NotNull final byte[] newKeyBytes) {
        final byte[] rawSourceKey = DbKeyProvider.toSqlcipherRawKey(sourceKeyBytes);
        final byte[] rawNewKey    = DbKeyProvider.toSqlcipherRawKey(newKeyBytes);

        // The tmp file sits in the same directory as the DB, so the later renameTo stays within
        // one filesystem.
        final File tmpDb = new File(dbFile.getParentFile(), dbFile.getName() + ".rekey.tmp");
        // A file left by an interrupted earlier run is removed first. If it cannot be removed, the
        // rekey aborts before any DB work.
        if (tmpDb.exists()) {
            if (!tmpDb.delete()) {
                throw new IllegalStateException("could not remove stale tmp file");
            }
        }

        // Best-effort WAL checkpoint on the source before exporting it.
        try {
            final net.zetetic.database.sqlcipher.SQLiteDatabase wal_ckpt =
                    net.zetetic.database.sqlcipher.SQLiteDatabase.openDatabase(
                            dbFile.getAbsolutePath(), rawSourceKey,
                            null, SQLiteDatabase.OPEN_READWRITE, null, null);
            try {
                wal_ckpt.rawExecSQL("PRAGMA wal_checkpoint(TRUNCATE)");
            } finally {
                wal_ckpt.releaseReference();
            }
        } catch (final Throwable ignored) {
            // Best-effort: continue if the checkpoint fails.
        }

        SQLiteDatabase rekeyed_db = null;
        try {
            // Creates the tmp file and keys it with the new key.
            rekeyed_db = net.zetetic.database.sqlcipher.SQLiteDatabase.openDatabase(
                    tmpDb.getAbsolutePath(),
                    rawNewKey,
                    null,
                    SQLiteDatabase.CREATE_IF_NECESSARY,
                    null,
                    null
            );

            // Single quotes in the path are doubled for the SQL string literal. The source key is
            // passed as hex bytes.
            rekeyed_db.rawExecSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath().replace("'", "''") + "' AS rksrc KEY \"x'" + toHex(sourceKeyBytes) + "'\"");
            rekeyed_db.rawExecSQL("SELECT sqlcipher_export('main', 'rksrc')");

            // Copy the schema version from the source into the exported DB.
            long user_version = 0;
            try (Cursor version_cursor = rekeyed_db.rawQueryWithFactory(null, "PRAGMA rksrc.user_version", new String[0], null)) {
                if (version_cursor.moveToFirst()) user_version = version_cursor.getLong(0);
            }
            rekeyed_db.rawExecSQL("PRAGMA user_version = " + user_version);
            rekeyed_db.rawExecSQL("DETACH DATABASE rksrc");
        } finally {
            // Released on every path. On failure the tmp file stays and is removed by the
            // stale-file check on the next run.
            if (rekeyed_db != null) rekeyed_db.releaseReference();
        }

        // Delete the source's WAL/SHM sidecars, then move the rekeyed file over the source.
        {
            final File wal = new File(dbFile.getAbsolutePath() + "-wal");
            final File shm = new File(dbFile.getAbsolutePath() + "-shm");
            // The old file's WAL and SHM are removed so they are not applied to the new file,
            // which has a different key.
            if (wal.exists()) wal.delete();
            if (shm.exists()) shm.delete();
            // The rename replaces the original in one step, so the original stays until then.
            if (tmpDb.renameTo(dbFile)) {
                return;
            } else {
                throw new IllegalStateException("could not rename rekeyed file into place");
            }
        }
    }
    // ------------------------------------------------------------------ hex helpers

    private static String toHex(@NotNull final byte[] bytes) {
        final char[] hex = "0123456789abcdef".toCharArray();
        final char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // & 0xF drops the sign extension of negative bytes. For example, byte 0xA5 gives "a5".
            out[i * 2]     = hex[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = hex[bytes[i] & 0xF];
        }
        return new String(out);
    }

    @NotNull
    private static byte[] fromHex(@NotNull final String hex) {
        // For example, "a5ff" gives {0xA5, 0xFF}. A trailing odd character is ignored.
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final String pair = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(pair, 16);
        }
        return bytes;
    }
}
