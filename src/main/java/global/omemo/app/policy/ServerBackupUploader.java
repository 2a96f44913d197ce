package global.omemo.app.policy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import eu.pelnemex.conversations.Config;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a backup file to the paired relay. Best-effort: any failure is logged
 * and reported as {@code false}; there is no retry.
 */
public final class ServerBackupUploader {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType OCTET_STREAM =
            MediaType.parse("application/octet-stream");

    private ServerBackupUploader() {}

    /**
     * Reads {@code src} fully into memory and POSTs it to {@code /api/v1/backups}. Returns true
     * on a 2xx response; false on any other outcome with details logged.
     */
    public static boolean upload(final Context context, final Uri src) {
        final PolicyManager pm = new PolicyManager(context);
        final String base = pm.getBaseUrl();
        final String token = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            // No relay paired: nothing to upload to.
            return false;
        }
        final byte[] bytes;
        try (final InputStream in = context.getContentResolver().openInputStream(src)) {
            if (in == null) {
                Log.w(Config.LOGTAG, "ServerBackupUploader: could not open " + src);
                return false;
            }
            bytes = ByteStreams.toByteArray(in);
        } catch (final IOException e) {
            Log.w(Config.LOGTAG, "ServerBackupUploader: read failed", e);
            return false;
        }
        if (bytes.length == 0) {
            return false;
        }
        final RequestBody body = RequestBody.create(bytes, OCTET_STREAM);
        final Request req = new Request.Builder()
                .url(base + "/api/v1/backups")
                .header("Authorization", "Bearer " + token)
                .header("X-App-Version-Code", String.valueOf(4271900))
                .post(body)
                .build();
        try (final Response resp = CLIENT.newCall(req).execute()) {
            if (resp.isSuccessful()) {
                Log.d(Config.LOGTAG, "ServerBackupUploader: uploaded " + bytes.length + " bytes");
                return true;
            }
            Log.w(Config.LOGTAG, "ServerBackupUploader: HTTP " + resp.code());
            return false;
        } catch (final IOException e) {
            Log.w(Config.LOGTAG, "ServerBackupUploader: upload failed", e);
            return false;
        }
    }
}
