package co.misazo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.misazo.app.NativeModels.DraftBlob;
import co.misazo.app.NativeModels.DraftSummary;
import co.misazo.app.NativeModels.MessageEnvelope;

import java.time.Instant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted local cache of messages and drafts, partitioned by a hash of the account name. */
public final class LocalMailStore extends SQLiteOpenHelper {
    public LocalMailStore(@NonNull Context context, @Nullable String path, @Nullable android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        super(context, path, factory, version);
    }

    /** @inheritDoc */
    @Override public final void onCreate(@NonNull SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (account TEXT NOT NULL,id TEXT NOT NULL,envelope BLOB NOT NULL,raw_mime BLOB,"
                + "opened BLOB,server_resident INTEGER NOT NULL DEFAULT 1,updated_at INTEGER NOT NULL,PRIMARY KEY(account,id))");
        db.execSQL("CREATE INDEX messages_account ON messages(account)");
        db.execSQL("CREATE TABLE drafts (account TEXT NOT NULL,id TEXT NOT NULL,summary BLOB NOT NULL,"
                + "blob BLOB NOT NULL,updated_at INTEGER NOT NULL,server_resident INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(account,id))");
        db.execSQL("CREATE INDEX drafts_account_updated ON drafts(account,updated_at DESC)");
    }

    /** @inheritDoc */
    @Override public final void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) { }

    public final synchronized void saveMessage(String account, String hex, MessageEnvelope envelope, String mime, boolean serverResident) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            upsertEnvelope(db, account, hex, envelope, serverResident);
            saveBlob(db, account, hex, envelope.id, mime);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public final synchronized void updateMessage(String account, String hex, String id, String state, Boolean seen, Boolean starred,
                                    String folderId, boolean moveFolder) throws JSONException {
        MessageEnvelope envelope = envelope(account, hex, id);
        if (envelope == null) return;
        if (state != null) envelope.state = state;
        if (seen != null) envelope.seen = seen;
        if (starred != null) envelope.starred = starred;
        if (moveFolder) envelope.folderId = folderId != null ? folderId : "";
        upsertEnvelope(getWritableDatabase(), account, hex, envelope, serverResident(account, id));
    }

    @NonNull public final synchronized ArrayList<MessageEnvelope> messages(String account, String hex) {
        byte[] key = encryptionKey(hex);
        ArrayList<MessageEnvelope> out = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"envelope"}, "account=?", new String[]{accountKey(account)}, null, null, null);
        try { while (cursor.moveToNext()) out.add(SecureKdf.envelopeFromJson(open(cursor.getBlob(0), key))); } finally { cursor.close(); }
        // Newest first by the envelope's date string
        out.sort(java.util.Comparator.comparing((MessageEnvelope m) -> m.date != null ? m.date : "").reversed());
        return out;
    }

    @Nullable public final MessageEnvelope envelope(String account, String hex, String id) {
        byte[] key = encryptionKey(hex);
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"envelope"}, "account=? AND id=?", new String[]{accountKey(account), id}, null, null, null);
        try { if (cursor.moveToFirst()) return SecureKdf.envelopeFromJson(open(cursor.getBlob(0), key)); } finally { cursor.close(); }
        return null;
    }

    @NonNull public final synchronized String messageBlob(String account, String hex, String id) {
        byte[] key = encryptionKey(hex);
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"raw_mime"}, "account=? AND id=?", new String[]{accountKey(account), id}, null, null, null);
        try { if (cursor.moveToFirst() && !cursor.isNull(0)) return open(cursor.getBlob(0), key); } finally { cursor.close(); }
        return "";
    }

    public final synchronized boolean hasBlob(String account, String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM messages WHERE account=? AND id=? AND raw_mime IS NOT NULL",
                new String[]{accountKey(account), id});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    public final synchronized boolean serverResident(String account, String id) {
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"server_resident"}, "account=? AND id=?", new String[]{accountKey(account), id}, null, null, null);
        try { return !cursor.moveToFirst() || cursor.getInt(0) != 0; } finally { cursor.close(); }
    }

    @NonNull public final synchronized ArrayList<String> serverResidentIdsWithBlob(String account) {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("messages", new String[]{"id"}, "account=? AND server_resident=1 AND raw_mime IS NOT NULL", new String[]{accountKey(account)}, null, null, null);
        try { while (cursor.moveToNext()) ids.add(cursor.getString(0)); } finally { cursor.close(); }
        return ids;
    }

    public final synchronized void markServerRemoved(String account, @NonNull ArrayList<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_resident", 0);
        for (String id : ids) db.update("messages", values, "account=? AND id=?", new String[]{accountKey(account), id});
    }

    public final synchronized void saveOpened(String account, String hex, String id, OpenPgpService.OpenedMessage opened) {
        ContentValues values = new ContentValues();
        values.put("opened", seal(SecureKdf.openedToJson(opened), encryptionKey(hex)));
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("messages", values, "account=? AND id=?", new String[]{accountKey(account), id});
    }

    public final synchronized void saveBlob(String account, String hex, String id, String mime) {
        saveBlob(getWritableDatabase(), account, hex, id, mime);
    }

    @NonNull public final synchronized ArrayList<DraftSummary> drafts(String account, String hex) {
        ArrayList<DraftSummary> out = new ArrayList<>();
        byte[] key = encryptionKey(hex);
        Cursor cursor = getReadableDatabase().query("drafts", new String[]{"summary"}, "account=?", new String[]{accountKey(account)}, null, null, "updated_at DESC");
        try { while (cursor.moveToNext()) out.add(draftSummary(open(cursor.getBlob(0), key))); } finally { cursor.close(); }
        return out;
    }

    @Nullable public final synchronized DraftBlob draft(String account, String hex, String id) {
        byte[] key = encryptionKey(hex);
        try (Cursor cursor = getReadableDatabase().query("drafts", new String[]{"summary", "blob"}, "account=? AND id=?", new String[]{accountKey(account), id}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            DraftSummary summary = draftSummary(open(cursor.getBlob(0), key));
            DraftBlob draft = new DraftBlob();
            draft.id = summary.id;
            draft.subject = summary.subject;
            draft.blob = open(cursor.getBlob(1), key);
            return draft;
        }
    }

    @NonNull public final synchronized DraftSummary saveDraft(String account, String hex, String id, String subject, String blob, boolean serverResident) throws JSONException {
        long now = System.currentTimeMillis();
        DraftSummary summary = new DraftSummary();
        summary.id = id;
        summary.subject = subject == null || subject.isEmpty() ? "(no subject)" : subject;
        summary.updatedAt = Instant.ofEpochMilli(now).toString();
        ContentValues values = new ContentValues();
        values.put("account", accountKey(account));
        values.put("id", id);
        values.put("summary", seal(new JSONObject().put("id", summary.id).put("subject", summary.subject).put("updatedAt", summary.updatedAt).toString(), encryptionKey(hex)));
        values.put("blob", seal(blob != null ? blob : "", encryptionKey(hex)));
        values.put("updated_at", now);
        values.put("server_resident", serverResident ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return summary;
    }

    public final synchronized void deleteDraft(String account, String id) { getWritableDatabase().delete("drafts", "account=? AND id=?", new String[]{accountKey(account), id}); }
    public final synchronized boolean draftServerResident(String account, String id) {
        Cursor cursor = getReadableDatabase().query("drafts", new String[]{"server_resident"}, "account=? AND id=?", new String[]{accountKey(account), id}, null, null, null);
        try { return cursor.moveToFirst() && cursor.getInt(0) != 0; } finally { cursor.close(); }
    }
    public final synchronized void markDraftServerRemoved(String account, String id) { ContentValues values = new ContentValues(); values.put("server_resident", 0); getWritableDatabase().update("drafts", values, "account=? AND id=?", new String[]{accountKey(account), id}); }

    public final synchronized void deleteMessage(String account, String id) { getWritableDatabase().delete("messages", "account=? AND id=?", new String[]{accountKey(account), id}); }

    @NonNull public static String accountKey(String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((account != null ? account : "").trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.US, "%02x", b));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException("Could not partition local mailbox", e); }
    }

    public static DraftSummary draftSummary(String json) {
        try {
            JSONObject object = new JSONObject(json);
            DraftSummary summary = new DraftSummary();
            summary.id = object.optString("id", "");
            summary.subject = object.optString("subject", "(no subject)");
            summary.updatedAt = object.optString("updatedAt", "");
            return summary;
        } catch (JSONException e) { throw sneakyThrow(e); }
    }

    public static void upsertEnvelope(SQLiteDatabase db, String account, String hex, MessageEnvelope envelope, boolean serverResident) throws JSONException {
        ContentValues values = new ContentValues();
        JSONObject json = new JSONObject().put("id", envelope.id != null ? envelope.id : "").put("direction", envelope.direction != null ? envelope.direction : "")
                .put("from", envelope.from != null ? envelope.from : "").put("subject", envelope.subject != null ? envelope.subject : "")
                .put("date", envelope.date != null ? envelope.date : "").put("state", envelope.state != null ? envelope.state : "")
                .put("folderId", envelope.folderId != null ? envelope.folderId : "").put("expiresAt", envelope.expiresAt != null ? envelope.expiresAt : "")
                .put("seen", envelope.seen).put("starred", envelope.starred).put("to", new JSONArray(envelope.to))
                .put("cc", new JSONArray(envelope.cc)).put("labelIds", new JSONArray(envelope.labelIds));
        values.put("envelope", seal(json.toString(), encryptionKey(hex)));
        values.put("server_resident", serverResident ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        if (db.update("messages", values, "account=? AND id=?", new String[]{accountKey(account), envelope.id}) == 0) {
            values.put("account", accountKey(account));
            values.put("id", envelope.id);
            db.insertOrThrow("messages", null, values);
        }
    }
    public static void saveBlob(SQLiteDatabase db, String account, String hex, String id, String mime) {
        ContentValues values = new ContentValues();
        values.put("raw_mime", seal(mime != null ? mime : "", encryptionKey(hex)));
        values.put("updated_at", System.currentTimeMillis());
        db.update("messages", values, "account=? AND id=?", new String[]{accountKey(account), id});
    }
    public static byte[] seal(String value, byte[] key) { return AppLock.gcmEncrypt((value != null ? value : "").getBytes(StandardCharsets.UTF_8), key); }
    public static String open(byte[] value, byte[] key) { return new String(AppLock.gcmDecrypt(value, key), StandardCharsets.UTF_8); }

    // ---- Key for local data, derived from the given secret under a fixed purpose prefix ----
    public static byte[] encryptionKey(String hex) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("KeyMail local mail v1\u0000".getBytes(StandardCharsets.UTF_8));
            digest.update((hex != null ? hex : "").getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) { throw sneakyThrow(e); }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
