package eu.pelnemex.conversations.persistance;

import android.content.Context;

/** The passphrase kept for the encrypted backups; a wipe removes it. */
public final class BackupPassphraseStore {
    private static final String PREFS = "backup_passphrase";

    private BackupPassphraseStore() {}

    public static void clear(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
