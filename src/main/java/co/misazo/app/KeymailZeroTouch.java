/*
 * Makes JSON calls to a server whose base URL and device token come from PolicyManager. url builds
 * the full address from the configured base. send adds the bearer token, runs the request on a
 * shared OkHttpClient, and returns the parsed body or throws IOException. Domains and Provisioned
 * are plain value holders.
 */
package co.misazo.app;

import android.content.Context;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeymailZeroTouch {
  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  public static final OkHttpClient HTTP = new OkHttpClient();

  /** Authenticated call. Throws IOException carrying a stable keymail_<code> marker. */
  public static JSONObject send(Context context, Request.Builder request) throws IOException {
    PolicyManager policy = new PolicyManager(context);
    String token = policy.getDeviceToken();
    Request r = request.header("Authorization", "Bearer " + token).build();
    // try-with-resources closes the response on every path, including the throws.
    try (Response res = HTTP.newCall(r).execute()) {
      // The body is read before the status check so error responses can supply their error field.
      String body = res.body() != null ? res.body().string() : "";
      if (!res.isSuccessful()) {
        String err = "http_" + res.code();
        // The server's "error" field wins; otherwise the code is used, so a 404 with a non-JSON
        // body throws "keymail_http_404".
        try { err = new JSONObject(body).optString("error", err); } catch (JSONException ignored) {}
        throw new IOException("keymail_" + err);
      }
      try { return new JSONObject(body); } catch (JSONException e) { throw new IOException("bad_response", e); }
    }
  }

  public static String url(Context context, String path) {
    PolicyManager policy = new PolicyManager(context);
    String base = policy.getBaseUrl();
    if (base == null || base.isEmpty()) {
      throw new IllegalStateException("not_activated");
    }
    // Trailing slashes are stripped, so a base ending in "//" joined with "/v1" gives a single
    // slash.
    base = base.replaceAll("/+$", "");
    return base + path;
  }

  public static final class Domains {
    public final String defaultDomain;
    public final String suggestedLocalpart;
    public final ArrayList<String> domains;

    public Domains(String defaultDomain, String suggestedLocalpart, ArrayList<String> domains) {
      this.defaultDomain = defaultDomain; this.suggestedLocalpart = suggestedLocalpart; this.domains = domains;
    }
  }

  public static final class Provisioned {
    public final String activationToken;

    public Provisioned(String activationToken) {
      this.activationToken = activationToken;
    }
  }
}
