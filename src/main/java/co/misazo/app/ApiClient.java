package co.misazo.app;

import android.net.Uri;
import android.util.Base64;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-over-HTTP client. Every path is appended to baseUrl, and the token is sent as a bearer
 * header only when it is non-empty.
 */
public final class ApiClient {
  public final String baseUrl;
  public String token;

  public ApiClient() {
    this.token = "";
    this.baseUrl = "https://server.example";
  }

  public ApiClient(String baseUrl, String token) {
    this.baseUrl = baseUrl;
    this.token = token;
  }

  public ApiClient(JsonPOJOBuilder builder) {
    String url = builder.buildMethodName();
    String authToken = builder.withPrefix();
    this.baseUrl = url;
    this.token = authToken;
  }

  /**
   * A null array is a no-op. Empty strings are skipped, and values are appended to the list in
   * array order.
   */
  public static void addStrings(JSONArray array, List<String> list) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); i++) {
      String value = array.optString(i, "");
      if (!value.isEmpty()) {
        list.add(value);
      }
    }
  }

  /**
   * Missing keys, JSON null and the literal text "null" in any case all yield the fallback, so "
   * NULL " returns fallback.
   */
  public static String optText(String key, String fallback, JSONObject object) {
    if (!object.has(key) || object.isNull(key)) {
      return fallback;
    }
    String value = object.optString(key, fallback);
    return (value == null || "null".equalsIgnoreCase(value.trim())) ? fallback : value;
  }

  public ArrayList<String> acknowledgeLocalCopies(ArrayList<String> ids) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    JSONArray array = new JSONArray();
    Iterator<String> iterator = ids.iterator();
    while (iterator.hasNext()) {
      array.put(iterator.next());
    }
    JSONObject response = requestJson("POST", "/api/messages/local-copy-ack", new JSONObject().put("ids", array));
    ArrayList<String> deletedIds = new ArrayList<>();
    addStrings(response.optJSONArray("deletedIds"), deletedIds);
    return deletedIds;
  }

  public ArrayList<NativeModels.AliasDomain> aliasDomains() throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    JSONArray array = new JSONArray(request("GET", "/api/aliases/domains", null));
    ArrayList<NativeModels.AliasDomain> domains = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      NativeModels.AliasDomain domain = new NativeModels.AliasDomain();
      domain.domain = item.optString("domain", "");
      domain.canCatchAll = item.optBoolean("canCatchAll", false);
      // Entries with a missing or empty domain are dropped rather than returned blank.
      if (!domain.domain.isEmpty()) {
        domains.add(domain);
      }
    }
    return domains;
  }

  public void deleteDraft(String id) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException {
    // Uri.encode also escapes "/", so an id cannot reach a different path.
    request("DELETE", "/api/drafts/" + Uri.encode(id), null);
  }

  public void deleteMessage(String id) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException {
    request("DELETE", "/api/messages/" + Uri.encode(id), null);
  }

  public ArrayList<NativeModels.MailFolder> folders() throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    JSONArray array = new JSONArray(request("GET", "/api/folders", null));
    ArrayList<NativeModels.MailFolder> folders = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      NativeModels.MailFolder folder = new NativeModels.MailFolder();
      // A missing id throws JSONException and fails the whole list, while a missing name becomes
      // "".
      folder.id = item.getString("id");
      folder.name = item.optString("name", "");
      folders.add(folder);
    }
    return folders;
  }

  public JSONObject get(String path) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    return new JSONObject(request("GET", path, null));
  }

  public ArrayList<NativeModels.Label> labels() throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    JSONArray array = new JSONArray(request("GET", "/api/labels", null));
    ArrayList<NativeModels.Label> labels = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      NativeModels.Label label = new NativeModels.Label();
      label.id = item.getString("id");
      label.name = item.optString("name", "");
      label.color = item.optString("color", "#2563EB");
      labels.add(label);
    }
    return labels;
  }

  public RecipientKey pin(String address, String fingerprint, String armored, byte[] keyBytes, String source, String name) throws ApiClient.ApiException, UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    // A true "changed" flag aborts with 409 instead of returning the key. A missing flag counts as
    // unchanged.
    if (!pinContact(address, fingerprint, armored, source, name).optBoolean("changed", false)) {
      return new RecipientKey(address, fingerprint, keyBytes, source);
    }
    throw new ApiClient.ApiException(409, "Recipient key changed. Verify the new fingerprint before sending.");
  }

  public JSONObject pinContact(String address, String fingerprint, String armored, String source, String name) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    // The address is lowercased, and a blank name is sent as JSON null rather than as whitespace.
    return requestJson("PUT", "/api/contacts", new JSONObject().put("contactAddress", address.toLowerCase(Locale.ROOT)).put("fingerprint", fingerprint).put("armored", armored).put("source", source).put("name", (name == null || name.trim().isEmpty()) ? JSONObject.NULL : name.trim()));
  }

  public String request(String method, String path, JSONObject body) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException {
    try {
      // requestOnce throws UnknownHostException without declaring it; this lets the catch below compile
      if (false) {
        throw (UnknownHostException) null;
      }
      return requestOnce(method, path, body);
    } catch (UnknownHostException e) {
      // Only GET is retried, exactly once, after 700 ms. Other methods rethrow at once, and a
      // second failure escapes from the retry.
      if (!"GET".equals(method)) {
        throw e;
      }
      try {
        Thread.sleep(700L);
        return requestOnce(method, path, body);
      } catch (InterruptedException interrupted) {
        // Restores the interrupt flag and reports the original lookup failure.
        Thread.currentThread().interrupt();
        throw e;
      }
    }
  }

  public JSONObject requestJson(String method, String path, JSONObject body) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    String response = request(method, path, body);
    // An empty response body becomes an empty object instead of a JSONException.
    return response.isEmpty() ? new JSONObject() : new JSONObject(response);
  }

  /**
   * Every Throwable, including IOException and ApiException, is rethrown unchanged through
   * sneakyThrow even where undeclared.
   */
  public String requestOnce(String method, String path, JSONObject body) throws UnsupportedEncodingException, MalformedURLException, ProtocolException {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      // Connecting waits at most 8 s; each read waits at most 30 s.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(30000);
      // HttpURLConnection refuses PATCH: it goes as POST with the method in X-HTTP-Method-Override.
      connection.setRequestMethod("PATCH".equals(method) ? "POST" : method);
      if ("PATCH".equals(method)) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      connection.setRequestProperty("accept", "application/json, text/plain");
      if (!this.token.isEmpty()) {
        connection.setRequestProperty("authorization", "Bearer " + this.token);
      }
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        // The length is the UTF-8 byte count, not the character count: "é" is 1 char but 2 bytes.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream outputStream = connection.getOutputStream();
        try {
          outputStream.write(bytes);
        } catch (Throwable th) {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (Throwable th2) {
              th.addSuppressed(th2);
            }
          }
          throw th;
        }
        outputStream.close();
      }
      int responseCode = connection.getResponseCode();
      // Non-2xx responses are read from the error stream, which can be null; that case becomes an
      // empty body.
      InputStream inputStream = (responseCode < 200 || responseCode >= 300) ? connection.getErrorStream() : connection.getInputStream();
      String response;
      if (inputStream == null) {
        response = "";
      } else {
        try (InputStream stream = new BufferedInputStream(inputStream); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192];
          while (true) {
            int read = stream.read(chunk);
            if (read == -1) {
              break;
            }
            buffer.write(chunk, 0, read);
          }
          // Decoding happens once after buffering, so a multi-byte character split across chunks
          // is kept whole.
          response = buffer.toString(StandardCharsets.UTF_8.name());
        }
      }
      connection.disconnect();
      if (responseCode >= 200 && responseCode < 300) {
        return response;
      }
      try {
        // A JSON "error" field becomes the message, so {"error":"x"} gives "x"; otherwise the raw
        // body is kept.
        response = new JSONObject(response).optString("error", response);
      } catch (Exception ignored) {
        // not a JSON body; the raw text becomes the message
      }
      throw new ApiClient.ApiException(responseCode, response);
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  /**
   * Checks the server key directory first and falls back to WKD only on 404; any other status is
   * rethrown. Both paths pin, so either can end with 409.
   */
  public RecipientKey resolveRecipient(String address, OpenPgpService service) throws ApiClient.ApiException, IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
    try {
      JSONObject key = get("/api/keys/" + Uri.encode(address.toLowerCase(Locale.ROOT)));
      String armored = key.getString("armored");
      return pin(address, key.getString("fingerprint"), armored, armored.getBytes(StandardCharsets.UTF_8), "manual", null);
    } catch (ApiClient.ApiException e) {
      if (e.statusCode != 404) {
        throw e;
      }
      // Flag 0 is Base64.DEFAULT.
      byte[] keyBytes = Base64.decode(get("/api/wkd-lookup?address=" + Uri.encode(address.toLowerCase(Locale.ROOT))).getString("keyBase64"), 0);
      String armoredKey = service.armorCertificate(keyBytes);
      return pin(address, service.keyInfo(keyBytes).fingerprint, armoredKey, keyBytes, "wkd", null);
    }
  }

  public void setToken(String token) {
    // A null token is stored as "" so the isEmpty check in requestOnce cannot fail on null.
    this.token = token == null ? "" : token;
  }

  /**
   * Null arguments are left out of the body; with all three null it sends {}.
   */
  public void updateMessage(String id, String state, Boolean seen, Boolean starred) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, UnknownHostException, JSONException {
    JSONObject body = new JSONObject();
    if (state != null) {
      body.put("state", state);
    }
    if (seen != null) {
      body.put("seen", seen.booleanValue());
    }
    if (starred != null) {
      body.put("starred", starred.booleanValue());
    }
    requestJson("PATCH", "/api/messages/" + Uri.encode(id), body);
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class ApiException extends Exception {
    public final int statusCode;

    public ApiException(int statusCode, String message) {
      // A null or empty message is replaced by text built from the status code.
      super((message == null || message.isEmpty()) ? "request_failed_" + statusCode : message);
      this.statusCode = statusCode;
    }
  }
}
