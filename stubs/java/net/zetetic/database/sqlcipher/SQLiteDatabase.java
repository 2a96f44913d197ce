package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * STAND-IN for SQLCipher's database: SQLCipher's native library can't load under Robolectric, so
 * this hands each call on to Android's SQLite. The key is accepted and not applied.
 */
public class SQLiteDatabase {

    public final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflict) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflict);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public void close() {
        db.close();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    // The members DbRekeyHook calls (lock and policy): opening a file by path, raw statements and
    // SQLCipher's sqlcipher_export, done here as a copy of every table, since no key is applied.
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    private static final java.util.regex.Pattern EXPORT =
            java.util.regex.Pattern.compile("(?i)SELECT sqlcipher_export\\('(\\w+)', *'(\\w+)'\\)");

    public static SQLiteDatabase openDatabase(String path, byte[] password, Object factory, int flags,
                                              android.database.DatabaseErrorHandler errorHandler,
                                              SQLiteDatabaseHook databaseHook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, errorHandler));
    }

    public void rawExecSQL(String sql, Object... args) {
        final java.util.regex.Matcher export = EXPORT.matcher(sql.trim());
        if (export.matches()) {
            try (Cursor tables = db.rawQuery("SELECT name, sql FROM " + export.group(2)
                    + ".sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
                while (tables.moveToNext()) {
                    db.execSQL(tables.getString(1));
                    db.execSQL("INSERT INTO " + export.group(1) + ".\"" + tables.getString(0) + "\" SELECT * FROM "
                            + export.group(2) + ".\"" + tables.getString(0) + "\"");
                }
            }
        } else if (sql.trim().toUpperCase(java.util.Locale.ROOT).startsWith("PRAGMA")) {
            try (Cursor c = db.rawQuery(sql, null)) { c.moveToFirst(); }
        } else {
            db.execSQL(sql, args);
        }
    }

    public Cursor rawQueryWithFactory(Object factory, String sql, String[] args, String editTable) {
        return db.rawQuery(sql, args);
    }

    public void releaseReference() {
        db.close();
    }
}
