/*
 * Stores the Run miniapp's runs, their ordered stops and a log of custody events in one local
 * SQLite database, reached through the shared helper returned by get. insertRun writes a run and
 * its stops together. ingestServerRun first deletes every run lacking a server id, with its stops
 * and events, and then calls insertRun. Readers take the most recently updated run that is not
 * closed, list its stops by sequence and its events newest first. markStopDoneAndAdvance moves a
 * run along its stops. Private cursor readers turn rows into Run, RunStop and CustodyEvent
 * objects, mapping nullable columns to null or -1.
 */
package global.omemo.app.miniapps.run;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for the Run miniapp — routes, stops and the chain-of-
 * custody event log. Singleton.
 */
public final class RunDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "omemo_run.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, while fresh
     * installs run only onCreate, so each new column must go both into onCreate and into a new
     * oldVersion branch.
     */
    private static final int DB_VERSION = 3;

    /**
     * Package-visible so other classes in the miniapp can build queries against the same table and
     * column names.
     */
    static final String T_RUN = "run";
    static final String T_STOP = "stop";
    static final String T_EVENT = "custody_event";

    /**
     * Each of the three tables uses "_id" as its autoincrement key; each query reads a single
     * table, so the shared name never clashes.
     */
    static final String RUN_ID = "_id";
    static final String RUN_REF = "ref";
    static final String RUN_STATUS = "status";
    static final String RUN_CREW_A = "crew_a";
    static final String RUN_CREW_B = "crew_b";
    static final String RUN_VEHICLE = "vehicle";
    /**
     * Money is kept as whole cents in an INTEGER column and read with getLong, so sums never pass
     * through floating point.
     */
    static final String RUN_LIABILITY = "liability_cents";
    static final String RUN_CREATED = "created";
    static final String RUN_UPDATED = "updated";
    static final String RUN_SERVER_ID = "server_id";  // server-side run id
    static final String RUN_CHAT_JID = "chat_jid";

    static final String STOP_ID = "_id";
    static final String STOP_RUN_ID = "run_id";
    static final String STOP_SEQ = "seq";
    static final String STOP_NAME = "name";
    static final String STOP_ADDRESS = "address";
    static final String STOP_LAT = "lat";
    static final String STOP_LNG = "lng";
    static final String STOP_EXPECTED = "expected_cents";
    static final String STOP_STATUS = "status";
    static final String STOP_SERVER_ID = "server_stop_id"; // migration 3
    // migration 3
    static final String STOP_REQ_TOKEN = "requires_delivery_token";

    static final String EV_ID = "_id";
    static final String EV_RUN_ID = "run_id";
    /**
     * On the Java side a missing stop is -1: readEvent maps NULL to -1 and insertCustodyEvent
     * writes NULL for any negative stopId.
     */
    static final String EV_STOP_ID = "stop_id"; // nullable
    static final String EV_KIND = "kind";
    static final String EV_BAG_IDS = "bag_ids";
    static final String EV_AMOUNT = "amount_cents";
    static final String EV_LAT = "lat";
    static final String EV_LNG = "lng";
    /**
     * Epoch milliseconds; insertCustodyEvent fills in the current time when the caller leaves it
     * at 0.
     */
    static final String EV_AT = "at";
    /**
     * Both confirmation flags are stored as 0 or 1 and turned back into booleans in readEvent.
     */
    static final String EV_CONF_A = "confirmed_a";
    static final String EV_CONF_B = "confirmed_b";
    static final String EV_NOTE = "note";

    /**
     * volatile so the double-checked locking in get publishes a fully built helper to other
     * threads.
     */
    private static volatile RunDb instance;

    private RunDb(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Only the first call's context is used, and only its application context, so the singleton
     * does not hold on to an Activity; later calls ignore ctx.
     */
    public static RunDb get(Context ctx) {
        if (instance == null) {
            synchronized (RunDb.class) {
                if (instance == null) instance = new RunDb(ctx.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With enforcement on, stop.run_id must point at an existing run, so a run that still has
        // stops cannot be deleted; custody_event.run_id has no REFERENCES clause and is not
        // checked.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_RUN + " ("
            + RUN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + RUN_REF + " TEXT NOT NULL, "
            + RUN_STATUS + " TEXT NOT NULL, "
            + RUN_CREW_A + " TEXT, "
            + RUN_CREW_B + " TEXT, "
            + RUN_VEHICLE + " TEXT, "
            + RUN_LIABILITY + " INTEGER NOT NULL DEFAULT 0, "
            + RUN_CREATED + " INTEGER, "
            + RUN_UPDATED + " INTEGER, "
            + RUN_SERVER_ID + " TEXT, "
            + RUN_CHAT_JID + " TEXT)");
        db.execSQL("CREATE TABLE " + T_STOP + " ("
            + STOP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + STOP_RUN_ID + " INTEGER NOT NULL REFERENCES " + T_RUN + "(" + RUN_ID + "), "
            + STOP_SEQ + " INTEGER NOT NULL, "
            + STOP_NAME + " TEXT, "
            + STOP_ADDRESS + " TEXT, "
            + STOP_LAT + " REAL, "
            + STOP_LNG + " REAL, "
            + STOP_EXPECTED + " INTEGER NOT NULL DEFAULT 0, "
            + STOP_STATUS + " TEXT NOT NULL, "
            + STOP_SERVER_ID + " TEXT, "
            + STOP_REQ_TOKEN + " INTEGER NOT NULL DEFAULT 0)");
        // Serves listStops and markStopDoneAndAdvance, which both filter by run and sort by seq.
        db.execSQL("CREATE INDEX idx_stop_run ON " + T_STOP + " (" + STOP_RUN_ID + ", " + STOP_SEQ + ")");
        db.execSQL("CREATE TABLE " + T_EVENT + " ("
            + EV_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EV_RUN_ID + " INTEGER NOT NULL, "
            + EV_STOP_ID + " INTEGER, "
            + EV_KIND + " TEXT NOT NULL, "
            + EV_BAG_IDS + " TEXT, "
            + EV_AMOUNT + " INTEGER NOT NULL DEFAULT 0, "
            + EV_LAT + " REAL, "
            + EV_LNG + " REAL, "
            + EV_AT + " INTEGER, "
            + EV_CONF_A + " INTEGER NOT NULL DEFAULT 0, "
            + EV_CONF_B + " INTEGER NOT NULL DEFAULT 0, "
            + EV_NOTE + " TEXT)");
        // Serves listEvents, which filters by run and sorts by time.
        db.execSQL("CREATE INDEX idx_event_run ON " + T_EVENT + " (" + EV_RUN_ID + ", " + EV_AT + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database runs both blocks and a version 2 database runs
        // only the second.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + T_RUN + " ADD COLUMN " + RUN_SERVER_ID + " TEXT");
            db.execSQL("ALTER TABLE " + T_RUN + " ADD COLUMN " + RUN_CHAT_JID + " TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + T_STOP + " ADD COLUMN " + STOP_SERVER_ID + " TEXT");
            // SQLite accepts a NOT NULL column in ADD COLUMN only because a default is given;
            // existing stops get 0, meaning no token is required.
            db.execSQL("ALTER TABLE " + T_STOP + " ADD COLUMN " + STOP_REQ_TOKEN + " INTEGER NOT NULL DEFAULT 0");
        }
    }

    /**
     * Expects a cursor over every run column, as the null projections in getActiveRun and getRun
     * give; getColumnIndexOrThrow throws if a column is absent.
     */
    private static Run readRun(Cursor c) {
        Run r = new Run();
        r.id = c.getLong(c.getColumnIndexOrThrow(RUN_ID));
        r.ref = c.getString(c.getColumnIndexOrThrow(RUN_REF));
        r.status = c.getString(c.getColumnIndexOrThrow(RUN_STATUS));
        r.crewA = c.getString(c.getColumnIndexOrThrow(RUN_CREW_A));
        r.crewB = c.getString(c.getColumnIndexOrThrow(RUN_CREW_B));
        r.vehicle = c.getString(c.getColumnIndexOrThrow(RUN_VEHICLE));
        r.liabilityCents = c.getLong(c.getColumnIndexOrThrow(RUN_LIABILITY));
        int si = c.getColumnIndexOrThrow(RUN_SERVER_ID);
        r.serverId = c.isNull(si) ? null : c.getString(si);
        int ci = c.getColumnIndexOrThrow(RUN_CHAT_JID);
        r.chatJid = c.isNull(ci) ? null : c.getString(ci);
        r.created = c.getLong(c.getColumnIndexOrThrow(RUN_CREATED));
        r.updated = c.getLong(c.getColumnIndexOrThrow(RUN_UPDATED));
        return r;
    }

    private static RunStop readStop(Cursor c) {
        RunStop s = new RunStop();
        s.id = c.getLong(c.getColumnIndexOrThrow(STOP_ID));
        s.runId = c.getLong(c.getColumnIndexOrThrow(STOP_RUN_ID));
        s.seq = c.getInt(c.getColumnIndexOrThrow(STOP_SEQ));
        s.name = c.getString(c.getColumnIndexOrThrow(STOP_NAME));
        s.address = c.getString(c.getColumnIndexOrThrow(STOP_ADDRESS));
        s.lat = c.getDouble(c.getColumnIndexOrThrow(STOP_LAT));
        s.lng = c.getDouble(c.getColumnIndexOrThrow(STOP_LNG));
        s.expectedCents = c.getLong(c.getColumnIndexOrThrow(STOP_EXPECTED));
        s.status = c.getString(c.getColumnIndexOrThrow(STOP_STATUS));
        int si = c.getColumnIndexOrThrow(STOP_SERVER_ID);
        s.serverStopId = c.isNull(si) ? null : c.getString(si);
        // The 0/1 integer becomes a boolean; any nonzero value reads as true.
        s.requiresDeliveryToken = c.getInt(c.getColumnIndexOrThrow(STOP_REQ_TOKEN)) != 0;
        return s;
    }

    private static CustodyEvent readEvent(Cursor c) {
        CustodyEvent e = new CustodyEvent();
        e.id = c.getLong(c.getColumnIndexOrThrow(EV_ID));
        e.runId = c.getLong(c.getColumnIndexOrThrow(EV_RUN_ID));
        int stopIdx = c.getColumnIndexOrThrow(EV_STOP_ID);
        // Turns NULL into -1, the same marker insertCustodyEvent treats as "no stop", so an event
        // without a stop keeps that meaning when written and read back.
        e.stopId = c.isNull(stopIdx) ? -1L : c.getLong(stopIdx);
        e.kind = c.getString(c.getColumnIndexOrThrow(EV_KIND));
        e.bagIds = c.getString(c.getColumnIndexOrThrow(EV_BAG_IDS));
        e.amountCents = c.getLong(c.getColumnIndexOrThrow(EV_AMOUNT));
        e.lat = c.getDouble(c.getColumnIndexOrThrow(EV_LAT));
        e.lng = c.getDouble(c.getColumnIndexOrThrow(EV_LNG));
        e.at = c.getLong(c.getColumnIndexOrThrow(EV_AT));
        e.confirmedA = c.getInt(c.getColumnIndexOrThrow(EV_CONF_A)) != 0;
        e.confirmedB = c.getInt(c.getColumnIndexOrThrow(EV_CONF_B)) != 0;
        e.note = c.getString(c.getColumnIndexOrThrow(EV_NOTE));
        return e;
    }

    /**
     * Matches any status except "closed", newest updated first, and keeps one row. Example: A
     * active with updated 100 and B closed with updated 200 gives A. Because insertRun and
     * setRunStatus both set updated, the last run created or changed wins. Returns null when every
     * run is closed or none exist.
     */
    public Run getActiveRun() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(T_RUN, null,
            RUN_STATUS + " != ?", new String[]{"closed"}, null, null, RUN_UPDATED + " DESC", "1");
        try {
            if (c.moveToFirst()) return readRun(c);
        } finally { c.close(); }
        return null;
    }

    public Run getRun(long id) {
        // Negative ids, such as the -1 used for "no id", return null without querying.
        if (id < 0) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(T_RUN, null, RUN_ID + " = ?",
            new String[]{Long.toString(id)}, null, null, null);
        try {
            if (c.moveToFirst()) return readRun(c);
        } finally { c.close(); }
        return null;
    }

    public RunStop getStop(long stopId) {
        if (stopId < 0) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(T_STOP, null, STOP_ID + " = ?",
            new String[]{Long.toString(stopId)}, null, null, null);
        try {
            if (c.moveToFirst()) return readStop(c);
        } finally { c.close(); }
        return null;
    }

    /** Whether a run with the given server id is already stored. */
    public boolean hasServerRun(String serverId) {
        // Null or empty ids never match, so runs stored without a server id are never reported as
        // present.
        if (serverId == null || serverId.isEmpty()) return false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(T_RUN, new String[]{RUN_ID}, RUN_SERVER_ID + " = ?",
            new String[]{serverId}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Store a server-issued run unless one with the same server id exists,
     * first dropping every local run without a server id together with its stops and events.
     */
    public void ingestServerRun(Run run, List<RunStop> stops) {
        // Returns without changes when the run has no server id or one with that id is already
        // stored, so ingesting the same server run twice stores it once.
        if (run.serverId == null || run.serverId.isEmpty()
            || hasServerRun(run.serverId)) return;
        SQLiteDatabase db = getWritableDatabase();
        // Stops must go before their runs, since the enforced foreign key would reject deleting a
        // run that still has stops.
        db.execSQL("DELETE FROM " + T_STOP + " WHERE " + STOP_RUN_ID + " IN ("
            + "SELECT " + RUN_ID + " FROM " + T_RUN + " WHERE " + RUN_SERVER_ID + " IS NULL)");
        // Events are removed by the same subquery so no log rows remain for the dropped runs.
        db.execSQL("DELETE FROM " + T_EVENT + " WHERE " + EV_RUN_ID + " IN ("
            + "SELECT " + RUN_ID + " FROM " + T_RUN + " WHERE " + RUN_SERVER_ID + " IS NULL)");
        // Runs that carry a server id are kept; only locally created runs without one are removed.
        db.delete(T_RUN, RUN_SERVER_ID + " IS NULL", null);
        insertRun(run, stops);
    }

    public long insertCustodyEvent(CustodyEvent e) {
        SQLiteDatabase db = getWritableDatabase();
        // A zero timestamp means unset and is replaced with now; the caller's object is updated
        // too.
        if (e.at == 0) e.at = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put(EV_RUN_ID, e.runId);
        // Any negative stopId is stored as NULL, so -1 and other negatives all mean "no stop".
        if (e.stopId >= 0) cv.put(EV_STOP_ID, e.stopId);
        else cv.putNull(EV_STOP_ID);
        cv.put(EV_KIND, e.kind);
        cv.put(EV_BAG_IDS, e.bagIds);
        cv.put(EV_AMOUNT, e.amountCents);
        cv.put(EV_LAT, e.lat);
        cv.put(EV_LNG, e.lng);
        cv.put(EV_AT, e.at);
        cv.put(EV_CONF_A, e.confirmedA ? 1 : 0);
        cv.put(EV_CONF_B, e.confirmedB ? 1 : 0);
        cv.put(EV_NOTE, e.note);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
        // written back onto the event as well as returned.
        e.id = db.insert(T_EVENT, null, cv);
        return e.id;
    }

    /** Insert a run and its stops in one transaction; returns the new run id. */
    public long insertRun(Run r, List<RunStop> stops) {
        SQLiteDatabase db = getWritableDatabase();
        // One timestamp serves both created and updated, so a new run starts with equal values and
        // becomes the newest candidate for getActiveRun.
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(RUN_REF, r.ref);
            // A null status defaults to "active", which getActiveRun counts as not closed.
            cv.put(RUN_STATUS, r.status != null ? r.status : "active");
            cv.put(RUN_CREW_A, r.crewA);
            cv.put(RUN_CREW_B, r.crewB);
            cv.put(RUN_VEHICLE, r.vehicle);
            cv.put(RUN_LIABILITY, r.liabilityCents);
            cv.put(RUN_SERVER_ID, r.serverId);
            cv.put(RUN_CHAT_JID, r.chatJid);
            cv.put(RUN_CREATED, now);
            cv.put(RUN_UPDATED, now);
            long runId = db.insert(T_RUN, null, cv);
            // The generated id and timestamps are written back so the caller's Run matches the
            // stored row.
            r.id = runId;
            r.created = now;
            r.updated = now;
            if (stops != null) {
                for (RunStop s : stops) {
                    // Null entries in the list are skipped rather than failing the transaction.
                    if (s == null) continue;
                    ContentValues sc = new ContentValues();
                    sc.put(STOP_RUN_ID, runId);
                    sc.put(STOP_SEQ, s.seq);
                    sc.put(STOP_NAME, s.name);
                    sc.put(STOP_ADDRESS, s.address);
                    sc.put(STOP_LAT, s.lat);
                    sc.put(STOP_LNG, s.lng);
                    sc.put(STOP_EXPECTED, s.expectedCents);
                    // A null status defaults to "upcoming"; no stop becomes "current" here unless
                    // the caller set it.
                    sc.put(STOP_STATUS, s.status != null ? s.status : "upcoming");
                    sc.put(STOP_SERVER_ID, s.serverStopId);
                    sc.put(STOP_REQ_TOKEN, s.requiresDeliveryToken ? 1 : 0);
                    db.insert(T_STOP, null, sc);
                }
            }
            // If anything throws before this call, endTransaction rolls back the run together with
            // all of its stops.
            db.setTransactionSuccessful();
            return runId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Also bumps updated, which moves the run to the top for getActiveRun; setting "closed" takes
     * it out of that query. An unknown id updates no rows.
     */
    public void setRunStatus(long runId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(RUN_STATUS, status);
        cv.put(RUN_UPDATED, System.currentTimeMillis());
        db.update(T_RUN, cv, RUN_ID + " = ?", new String[]{Long.toString(runId)});
    }

    /**
     * Returns the run's events newest first, or an empty list when there are none.
     */
    public List<CustodyEvent> listEvents(long runId) {
        SQLiteDatabase db = getReadableDatabase();
        List<CustodyEvent> out = new ArrayList<>();
        Cursor c = db.query(T_EVENT, null, EV_RUN_ID + " = ?",
            new String[]{Long.toString(runId)}, null, null, EV_AT + " DESC");
        try {
            while (c.moveToNext()) out.add(readEvent(c));
        } finally { c.close(); }
        return out;
    }

    /**
     * Returns stops in ascending seq order, or an empty list for a run without stops.
     */
    public List<RunStop> listStops(long runId) {
        SQLiteDatabase db = getReadableDatabase();
        List<RunStop> out = new ArrayList<>();
        Cursor c = db.query(T_STOP, null, STOP_RUN_ID + " = ?",
            new String[]{Long.toString(runId)}, null, null, STOP_SEQ + " ASC");
        try {
            while (c.moveToNext()) out.add(readStop(c));
        } finally { c.close(); }
        return out;
    }

    /** Close a stop and promote the lowest-seq stop not yet done to current. */
    public void markStopDoneAndAdvance(long runId, long stopId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues done = new ContentValues();
            done.put(STOP_STATUS, "done");
            // The stop is marked done first so the query below skips it.
            db.update(T_STOP, done, STOP_ID + " = ?", new String[]{Long.toString(stopId)});
            // Example: seq 1 done, seq 2 being closed, seq 3 upcoming; after the update this finds
            // seq 3. When every stop is done nothing is promoted. stopId is not checked against
            // runId.
            Cursor c = db.query(T_STOP, new String[]{STOP_ID},
                STOP_RUN_ID + " = ? AND " + STOP_STATUS + " != ?",
                new String[]{Long.toString(runId), "done"},
                null, null, STOP_SEQ + " ASC", "1");
            try {
                if (c.moveToFirst()) {
                    ContentValues cur = new ContentValues();
                    cur.put(STOP_STATUS, "current");
                    db.update(T_STOP, cur, STOP_ID + " = ?",
                        new String[]{Long.toString(c.getLong(0))});
                }
            } finally { c.close(); }
            // Both updates commit together, so a run never shows the closed stop without the
            // promotion, or the reverse.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
