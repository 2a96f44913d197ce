package net.zetetic.database.sqlcipher;

/** STAND-IN for SQLCipher's connection hook (see SQLiteDatabase). */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
