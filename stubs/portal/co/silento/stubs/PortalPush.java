package co.silento.stubs;

import org.json.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN portal's side of push: posts an event's payload to the UnifiedPush endpoints that devices
 * published ({@code /api/v1/me/push/endpoints}, kept by {@link CallsEndpoints}) for a purpose.
 */
final class PortalPush {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private PortalPush() {}

    /** Posts {@code payload} to the {@code purpose} endpoint of {@code device} (a device token), or of every device when null. */
    static void send(PortalStub portal, String device, String purpose, JSONObject payload) {
        final List<JSONObject> published = portal.state("push-endpoints", () -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (published) {
            for (JSONObject e : published) {
                if (!purpose.equals(e.optString("purpose")) || device != null && !device.equals(e.optString("device"))) continue;
                HTTP.sendAsync(HttpRequest.newBuilder(URI.create(e.optString("endpoint")))
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build(), HttpResponse.BodyHandlers.discarding());
            }
        }
    }
}
