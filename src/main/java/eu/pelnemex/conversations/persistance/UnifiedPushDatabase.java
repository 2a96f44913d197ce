package eu.pelnemex.conversations.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The UnifiedPush registrations this device's distributor serves: one row per application and
 * instance, with the account, push server (transport) and endpoint once the distributor has one.
 */
public final class UnifiedPushDatabase extends SQLiteOpenHelper {

    private static UnifiedPushDatabase instance;

    private final Context context;

    private UnifiedPushDatabase(Context context) {
        super(context, "unified-push-distributor", null, 1);
        this.context = context;
    }

    public static synchronized UnifiedPushDatabase getInstance(Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new UnifiedPushDatabase(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE push (application TEXT NOT NULL, instance TEXT NOT NULL, account TEXT,"
                + " transport TEXT, endpoint TEXT, PRIMARY KEY (application, instance))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Adds the application's instance if it is not registered yet. */
    public void register(String application, String instance) {
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO push (application, instance) VALUES (?, ?)",
                new Object[] {application, instance});
    }

    /** Every registered application and instance, as {application, instance}. */
    public List<String[]> getRegistrations() {
        final List<String[]> registrations = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT application, instance FROM push", null)) {
            while (c.moveToNext()) registrations.add(new String[] {c.getString(0), c.getString(1)});
        }
        return registrations;
    }

    /** Stores the endpoint the push server handed out for the instance; false when it was held already or the instance is not registered. */
    public boolean setEndpoint(String application, String instance, String account, String transport, String endpoint) {
        final ApplicationEndpoint held = getEndpoint(account, transport, instance);
        if (held != null && held.application.equals(application) && held.endpoint.equals(endpoint)) return false;
        final ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("transport", transport);
        values.put("endpoint", endpoint);
        return getWritableDatabase().update("push", values, "application = ? AND instance = ?",
                new String[] {application, instance}) > 0;
    }

    /** The endpoint the distributor holds for the instance on this account and push server, or null. */
    public ApplicationEndpoint getEndpoint(String account, String transport, String instance) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT application, endpoint FROM push WHERE account = ?"
                + " AND transport = ? AND instance = ? AND endpoint IS NOT NULL", new String[] {account, transport, instance})) {
            return c.moveToFirst() ? new ApplicationEndpoint(c.getString(0), c.getString(1)) : null;
        }
    }

    public static final class ApplicationEndpoint {
        public final String application;
        public final String endpoint;

        public ApplicationEndpoint(String application, String endpoint) {
            this.application = application;
            this.endpoint = endpoint;
        }
    }
}
