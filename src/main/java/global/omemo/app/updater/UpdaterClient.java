package global.omemo.app.updater;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import co.silento.chat.R;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.wireguard.WireGuardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the relay if a newer APK exists, and downloads it.
 *
 * Only ONE device-identifying header is ever sent — Authorization: Bearer <token>.
 * No InstanceId, no Android advertising ID, no other vendor telemetry.
 */
public final class UpdaterClient {
	// The CALL TIMEOUT is a HARD wall-clock bound on the whole request+download — not a
	// per-read idle gap.

	private static final String DEFAULT_UPDATER_ENDPOINT_WG = "https://updates.tunnel.example";

	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).callTimeout(5, TimeUnit.MINUTES).build();

	private UpdaterClient() {
	}


	// Choose the updater base URL to use for this request.
	//
	// Logic:
	//   1. If the WireGuard tunnel is up and the policy's WG updater endpoint is
	//      non-empty, use that endpoint.
	//   2. Otherwise, if the policy requires the tunnel for updates, fail loudly so
	//      the user knows to "Update later".
	//   3. Otherwise, fall back to the configured relay base URL.
	@SneakyThrows
	private static String chooseBaseUrl(final Context context) {
		// @SneakyThrows lets WireGuardRequiredException, a checked IOException subtype, escape
		// this method without being declared.
		final PolicyManager policy = new PolicyManager(context);
		final boolean requiresWg = policy.getBool("updater_requires_wg", false);
		final boolean wgUp = WireGuardManager.get(context).isUp();
		if (wgUp) {
			// An unset policy key falls back to the built-in tunnel endpoint; only an explicitly
			// empty value falls through.
			final String wgEndpoint = policy.getString("updater_endpoint_wg", DEFAULT_UPDATER_ENDPOINT_WG);
			if (!Strings.isNullOrEmpty(wgEndpoint)) {
				return stripTrailingSlash(wgEndpoint);
			}
		}
		if (requiresWg) {
			// Never call the updates endpoint over the public internet when the policy
			// demands WG. Bail with a clear error.
			throw new WireGuardRequiredException("Updater requires the WireGuard tunnel; current state: down");
		}
		// getBaseUrl may return null, which passes through stripTrailingSlash unchanged; callers
		// treat null or empty as not activated.
		return stripTrailingSlash(policy.getBaseUrl());
	}


	public static ReleaseInfo fetchLatest(final Context context) throws IOException {
		final PolicyManager policy = new PolicyManager(context);
		final String base = chooseBaseUrl(context);
		final String token = policy.getDeviceToken();
		// Checked before any network I/O, so an unactivated device never sends a request.
		if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
			throw new IOException("not_activated");
		}
		final Request request = new Request.Builder().url(base + "/api/v1/updates/latest").header("Authorization", "Bearer " + token).get().build();
		try (final Response response = CLIENT.newCall(request).execute()) {
			final int code = response.code();
			// A 401 gets its own message so callers can tell a rejected token from other errors.
			// Any other non-2xx response returns null, just like "no release".
			if (code == 401) {
				throw new IOException("unauthorized");
			}
			if (!response.isSuccessful()) {
				Log.w(Config.LOGTAG, "UpdaterClient: HTTP " + code);
				return null;
			}
			// A missing or empty body fails to parse and surfaces as "malformed update manifest".
			final String body = response.body() == null ? "" : response.body().string();
			final JSONObject json = new JSONObject(body);
			final JSONObject release = json.optJSONObject("release");
			if (release == null) {
				return null;
			}
			// versionCode, versionName, url and sha256 are required; if one is missing, getX
			// throws. A sizeBytes of 0 means unknown and turns off the disk-space guard and the
			// cached-completion report.
			return new ReleaseInfo(release.getInt("versionCode"), release.getString("versionName"), release.getString("url"), release.getString("sha256"), release.optLong("sizeBytes", 0), release.optBoolean("mandatory", false), release.optString("releaseNotes", ""));
		} catch (final JSONException e) {
			throw new IOException("malformed update manifest", e);
		}
	}


	// Fetches the release at a CALLER-SPECIFIED version_code, not the platform's latest,
	// via GET /api/v1/updates/release/{version_code}. A missing base URL / token, a 401 /
	// 404 or any other non-2xx response resolves to `null`; a malformed manifest or a
	// transport failure is thrown.
	@SneakyThrows
	public static ReleaseInfo fetchByVersionCode(final Context context, final int versionCode) {
		final PolicyManager policy = new PolicyManager(context);
		final String base = chooseBaseUrl(context);
		final String token = policy.getDeviceToken();
		if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
			return null;
		}
		// Only this lookup sends the package name as a header.
		final Request request = new Request.Builder().url(base + "/api/v1/updates/release/" + versionCode).header("Authorization", "Bearer " + token).header("X-App-Package", context.getPackageName()).get().build();
		try (final Response response = CLIENT.newCall(request).execute()) {
			final int code = response.code();
			// A 401 or 404 returns null quietly, without a warning.
			if (code == 401 || code == 404) {
				return null;
			}
			if (!response.isSuccessful()) {
				Log.w(Config.LOGTAG, "UpdaterClient.fetchByVersionCode: HTTP " + code);
				return null;
			}
			final String body = response.body() == null ? "" : response.body().string();
			final JSONObject json = new JSONObject(body);
			final JSONObject release = json.optJSONObject("release");
			if (release == null) {
				return null;
			}
			return new ReleaseInfo(release.getInt("versionCode"), release.getString("versionName"), release.getString("url"), release.getString("sha256"), release.optLong("sizeBytes", 0), release.optBoolean("mandatory", false), release.optString("releaseNotes", ""));
		} catch (final JSONException e) {
			throw new IOException("malformed release manifest", e);
		}
	}


	public static File download(final Context context, final ReleaseInfo release) throws IOException {
		return download(context, release, null);
	}


	// The client's current in-flight download call, exposed so the UI can abort an
	// active transfer.
	private static final AtomicReference<Call> ACTIVE_CALL = new AtomicReference<>();


	// Cancels the in-flight download, if any. Safe from any thread; a no-op when no
	// download is active. The blocked copy loop in download() unblocks by throwing
	// IOException.
	public static void cancelActiveDownload() {
		final Call call = ACTIVE_CALL.get();
		if (call != null) {
			call.cancel();
		}
	}


	// Downloads an update — streaming to disk with bounded memory (an APK can exceed the
	// heap) and REPORTING PROGRESS on the caller's thread, reusing a
	// verified cached copy, and pruning stale APKs from the cache.
	//
	// SECURITY: we compare the file's SHA-256 against release.sha256. Verify is
	// non-optional.
	public static File download(final Context context, final ReleaseInfo release, final ProgressCallback progress) throws IOException {
		final PolicyManager policy = new PolicyManager(context);
		final String token = policy.getDeviceToken();
		final File cacheDir = new File(context.getCacheDir(), "omemo-updates");
		if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
			throw new IOException("Cannot create update cache dir");
		}
		// One file per version, e.g. versionCode 42 gives omemo-42.apk. The pruning below relies
		// on this when it compares names.
		final File out = new File(cacheDir, "omemo-" + release.versionCode + ".apk");


		// Stale-file pruning: drop cached APKs OTHER than the release we're about to fetch.
		// Runs before the reuse check; an already-verified `out` survives.
		final File[] stale = cacheDir.listFiles(new UpdateFileFilter());
		if (stale != null) {
			for (final File old : stale) {
				if (!old.getName().equals(out.getName()) && old.delete()) {
					Log.d(Config.LOGTAG, "UpdaterClient: pruned stale " + old.getName());
				}
			}
		}
		// Already-verified cached file? Reuse — don't re-spend the bandwidth.
		if (out.exists() && out.length() == release.sizeBytes) {
			try {
				final String existingSha = sha256Of(out);
				if (existingSha.equalsIgnoreCase(release.sha256)) {
					Log.d(Config.LOGTAG, "UpdaterClient: reusing cached " + out.getName() + " (sha256 matches)");
					// A fully-cached file has 0 remaining work — report completion ONCE here,
					// since the copy loop below never runs. Skipped when sizeBytes is 0.
					if (progress != null && release.sizeBytes > 0) {
						progress.onProgress(release.sizeBytes, release.sizeBytes);
					}
					return out;
				}
				Log.d(Config.LOGTAG, "UpdaterClient: cached file sha mismatch, re-downloading");
			} catch (final IOException e) {
				Log.d(Config.LOGTAG, "UpdaterClient: cached file unreadable, re-downloading", e);
			}
		}

		// Disk-space guard: refuse the download when the cache filesystem lacks room for
		// 2x sizeBytes plus a fixed 16 MiB margin. Only enforced when the manifest reported a
		// positive sizeBytes and the platform reports a positive usable-space figure.
		if (release.sizeBytes > 0) {
			// For example, sizeBytes of 50 MiB needs 2 × 50 + 16 = 116 MiB of usable space.
			final long required = 2L * release.sizeBytes + 16L * 1024L * 1024L;
			final long usable = cacheDir.getUsableSpace();
			// A usable-space figure of 0 counts as unknown, and the download goes ahead.
			if (usable > 0 && usable < required) {
				final long shortBy = required - usable;
				throw new IOException(context.getString(R.string.update_insufficient_storage_fmt, Formatter.formatShortFileSize(context, shortBy)));
			}
		}

		final String base = chooseBaseUrl(context);
		// Keep ONLY the path (plus query/fragment) of the manifest `url` and graft it onto
		// `base`, so the download goes through the same transport as the manifest fetch. The
		// scheme of base is preserved so a cleartext scheme in the manifest can never leak the
		// bearer token.
		final String downloadUrl = rewriteUrlOrigin(release.url, base);
		final Request request = new Request.Builder().url(downloadUrl).header("Authorization", "Bearer " + token).get().build();
		// Expose this call via ACTIVE_CALL so cancelActiveDownload can abort it; the finally
		// clears the slot only if it is still ours (a newer download may have started).
		final Call call = CLIENT.newCall(request);
		// The call is published before execute(), so a cancel can also interrupt the connect
		// phase.
		ACTIVE_CALL.set(call);
		try (final Response response = call.execute()) {
			if (!response.isSuccessful() || response.body() == null) {
				throw new IOException("Download failed: HTTP " + response.code());
			}
			// Content-Length is the authoritative total; fall back to the manifest size.
			// A -1 total means unknown.
			long total = response.body().contentLength();
			// contentLength() is -1 when the header is absent; a value of 0 is treated as absent
			// too.
			if (total <= 0) {
				total = release.sizeBytes;
			}
			if (total <= 0) {
				total = -1;
			}
			long done = 0;
			final byte[] buffer = new byte[65536];
			try (final InputStream in = response.body().byteStream();
			     final FileOutputStream fos = new FileOutputStream(out, false);
			     final BufferedSink sink = Okio.buffer(Okio.sink(fos))) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					sink.write(buffer, 0, n);
					done += n;
					if (progress != null) {
						progress.onProgress(done, total);
					}
				}
			}
			// Report a final 100% even if the read loop's last report was short of total.
			if (progress != null && total > 0) {
				progress.onProgress(total, total);
			}
		} finally {
			// Guarded CAS: only null the slot if IT IS still our call, so a newer concurrent
			// download's handle is never clobbered.
			while (!ACTIVE_CALL.compareAndSet(call, null)) {
				if (ACTIVE_CALL.get() != call) {
					break;
				}
			}
		}

		// Hashing happens only after the try-with-resources has closed the sink, so every buffered
		// byte is on disk.
		final String actual = sha256Of(out);
		// The case-insensitive comparison accepts a manifest hash in uppercase hex against the
		// lowercase local hash.
		if (!actual.equalsIgnoreCase(release.sha256)) {
			// Suspicious — delete and surface to the user.
			//noinspection ResultOfMethodCallIgnored
			out.delete();
			throw new IOException("SHA-256 mismatch (got " + actual + ", expected " + release.sha256 + ")");
		}
		return out;
	}


	private static String sha256Of(final File file) throws IOException {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (final InputStream in = new FileInputStream(file)) {
				final byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) != -1) {
					md.update(buf, 0, n);
				}
			}
			final byte[] hash = md.digest();
			final StringBuilder sb = new StringBuilder(hash.length * 2);
			for (final byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			// SHA-256 is mandated by the spec; this branch should never run.
			throw new IOException("SHA-256 unavailable", e);
		}
	}


	private static String stripTrailingSlash(final String s) {
		if (s == null) {
			return null;
		}
		// Only one trailing slash is removed, so "a//" becomes "a/".
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}


	// Rewrites the MANIFEST-PROVIDED release url onto the `base` download host. We take ONLY
	// the path (+ query/fragment) from the manifest `url` and rebuild the URL against base's
	// scheme+authority:  http(s)://<manifest-origin>/api/v1/updates/download/x
	//   → http(s)://<base-host>/api/v1/updates/download/x.
	// base's scheme is used (not the manifest's) so a cleartext http url can't downgrade and
	// leak the bearer token; the manifest path still selects the artifact.
	//
	// The manifest url is read by OkHttp's parser, the one that sends the request, so a url that
	// java.net.URI rejects (an unencoded space or '|') moves onto base too. If either url is null,
	// `url` is returned unchanged; a url that cannot be rewritten fails the download.
	private static String rewriteUrlOrigin(final String url, final String base) throws IOException {
		// If base is null, the manifest url is used as it stands, including its own scheme and
		// host.
		if (url == null || base == null) {
			return url;
		}
		try {
			final HttpUrl parsed = HttpUrl.get(base).resolve(url);
			final URI manifest = parsed != null ? parsed.uri() : new URI(url);
			final URI target = new URI(base);
			final URI rewritten = new URI(target.getScheme(), target.getAuthority(), manifest.getPath(), manifest.getQuery(), manifest.getFragment());
			return rewritten.toString();
		} catch (final URISyntaxException e) {
			Log.w(Config.LOGTAG, "UpdaterClient: cannot rewrite URL origin", e);
			throw new IOException("cannot rewrite the update URL onto the updater host", e);
		}
	}


	// Matches cached update APK names (omemo-*.apk) for the stale-file pruning in download().
	public static boolean acceptUpdateFile(final File file, final String filename) {
		return isUpdateFileName(file, filename);
	}


	private static boolean isUpdateFileName(@SuppressWarnings("unused") final File ignoredDir, final String filename) {
		// The directory argument is ignored. "omemo-42.apk" matches, while "omemo-42.apk.part"
		// does not.
		return filename.startsWith("omemo-") && filename.endsWith(".apk");
	}


	// Thrown when the policy requires the WireGuard tunnel for updates and no tunnel
	// endpoint is available. `public` because it crosses class boundaries.
	public static final class WireGuardRequiredException extends IOException {
		public WireGuardRequiredException(final String message) {
			super(message);
		}
	}


	/**
	 * An immutable copy of one manifest "release" object. sizeBytes is 0 when the manifest omits
	 * it.
	 */
	public static final class ReleaseInfo {
		public final int versionCode;
		public final String versionName;
		public final String url;
		public final String sha256;
		public final long sizeBytes;
		public final boolean mandatory;
		public final String releaseNotes;


		public ReleaseInfo(final int versionCode, final String versionName, final String url, final String sha256, final long sizeBytes, final boolean mandatory, final String releaseNotes) {
			this.versionCode = versionCode;
			this.versionName = versionName;
			this.url = url;
			this.sha256 = sha256;
			this.sizeBytes = sizeBytes;
			this.mandatory = mandatory;
			this.releaseNotes = releaseNotes;
		}

	}


	// Download progress: bytesDone out of totalBytes (totalBytes <= 0 when unknown).
	// Invoked on the thread running download().
	public interface ProgressCallback {
		/**
		 * While streaming, totalBytes is -1 when neither Content-Length nor the manifest size is
		 * known.
		 */
		void onProgress(long bytesDone, long totalBytes);
	}
}
