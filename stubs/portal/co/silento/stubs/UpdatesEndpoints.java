package co.silento.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * STAND-IN for the portal's app-update endpoints ({@code global.omemo.app.updater.UpdaterClient}):
 * the latest release, a release by version code, and the package file itself. Releases are
 * published into the portal's memory with {@link #publish}; the manifest's size and SHA-256 are
 * computed from the published bytes.
 */
public final class UpdatesEndpoints {

    private UpdatesEndpoints() {}

    private static final class Release {
        final int versionCode;
        final String versionName;
        final String content;
        final boolean mandatory;

        Release(int versionCode, String versionName, String content, boolean mandatory) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.content = content;
            this.mandatory = mandatory;
        }
    }

    private static ConcurrentSkipListMap<Integer, Release> releases(PortalStub portal) {
        return portal.state("updates.releases", ConcurrentSkipListMap::new);
    }

    /** Publishes a release whose package file holds {@code content}. */
    public static void publish(PortalStub portal, int versionCode, String versionName, String content, boolean mandatory) {
        releases(portal).put(versionCode, new Release(versionCode, versionName, content, mandatory));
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
                    : new PortalStub.Response(200, r.content, "application/vnd.android.package-archive");
        });
    }

    private static JSONObject manifest(Release r) throws Exception {
        final byte[] bytes = r.content.getBytes(StandardCharsets.UTF_8);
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
