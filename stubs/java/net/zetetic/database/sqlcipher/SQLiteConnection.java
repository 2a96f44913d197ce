package net.zetetic.database.sqlcipher;

/** STAND-IN for SQLCipher's connection type, named by SQLiteDatabaseHook. */
public final class SQLiteConnection {
    private SQLiteConnection() {}
}
