package co.silento.stubs;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * STAND-IN for the portal's app-update endpoints ({@code global.omemo.app.updater.UpdaterClient}):
 * the latest release, a release by version code, and the package file itself. Releases are
 * published into the portal's memory with {@link #publish}; each is a real APK of this app that the
 * build makes (tools/android_res.py, system property {@code silento.updates.dir}): signed as the
 * installed app is, or by another signer. The manifest's size and SHA-256 are computed from its bytes.
 */
public final class UpdatesEndpoints {

    private UpdatesEndpoints() {}

    private static final class Release {
        final int versionCode;
        final String versionName;
        final byte[] content;
        final boolean mandatory;

        Release(int versionCode, String versionName, byte[] content, boolean mandatory) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.content = content;
            this.mandatory = mandatory;
        }
    }

    private static ConcurrentSkipListMap<Integer, Release> releases(PortalStub portal) {
        return portal.state("updates.releases", ConcurrentSkipListMap::new);
    }

    /** The build's APK of this app, signed as the installed app is or by another signer. */
    public static File apk(boolean signedAsInstalled) {
        return new File(System.getProperty("silento.updates.dir", "target/updates"), signedAsInstalled ? "app.apk" : "other-signer.apk");
    }

    /** Publishes a release whose package file is the build's APK, signed as the installed app is or otherwise. */
    public static void publish(PortalStub portal, int versionCode, String versionName, boolean signedAsInstalled, boolean mandatory) {
        try {
            releases(portal).put(versionCode, new Release(versionCode, versionName,
                    Files.readAllBytes(apk(signedAsInstalled).toPath()), mandatory));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(PortalStub portal) {
        portal.route("GET", "/api/v1/updates/latest", req -> {
            final var all = releases(portal);
            return PortalStub.Response.ok(new JSONObject().put("release",
                    all.isEmpty() ? JSONObject.NULL : manifest(all.lastEntry().getValue())));
        });
        portal.route("GET", "/api/v1/updates/release/{code}", req -> {
            final Release r = releases(portal).get(Integer.parseInt(req.params.get("code")));
            return r == null ? PortalStub.Response.error(404, "not_found")
                    : PortalStub.Response.ok(new JSONObject().put("release", manifest(r)));
        });
        portal.route("GET", "/api/v1/updates/apk/{code}", req -> {
            final Release r = releases(portal).get(Integer.parseInt(req.params.get("code")));
            return r == null ? PortalStub.Response.error(404, "not_found")
                    : PortalStub.Response.binary(200, r.content);
        });
    }

    private static JSONObject manifest(Release r) throws Exception {
        final byte[] bytes = r.content;
        final String sha = PortalStub.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return new JSONObject()
                .put("versionCode", r.versionCode)
                .put("versionName", r.versionName)
                // another origin on purpose: the client fetches the file from its own updater base
                .put("url", "https://downloads.invalid/api/v1/updates/apk/" + r.versionCode)
                .put("sha256", sha)
                .put("sizeBytes", bytes.length)
                .put("mandatory", r.mandatory);
    }
}
