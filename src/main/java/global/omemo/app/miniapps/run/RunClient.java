/*
 * Static client for the dispatch run API: each public method builds a JSON body or path and sends
 * it through postJson or getJson, which feed execute. Base URL and device token are read from a
 * new PolicyManager on each request, and the call runs on one shared OkHttpClient. A non-2xx
 * status, a missing base URL or token, or an unparsable body becomes an IOException. The nested
 * holders parse response objects: list methods drop entries that fail to parse, while
 * single-object methods turn a parse failure into an IOException.
 */
package global.omemo.app.miniapps.run;

import android.content.Context;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the dispatch run API. Requests go to the policy's base URL and carry
 * the device token as bearer credential.
 */
public final class RunClient {

  /**
   * Content type for every POST body; bodies are serialized with JSONObject.toString.
   */
  private static final MediaType JSON =
      MediaType.get("application/json; charset=utf-8");
  /**
   * A single OkHttpClient is shared by all calls, so they share its connection pool and its
   * default timeouts.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient();

  /**
   * Not instantiable; every entry point is static.
   */
  private RunClient() { }

  /** Creates a new run and returns it as the server stored it. */
  public static ServerRun createRun(Context context, String label, List<String> crewUserIds,
                                    List<StopInput> stops) throws IOException {
    // For crewUserIds ["a","b"] the crew array becomes [{"userId":"a"},{"userId":"b"}]; stops keep
    // the caller's list order and each sends its own seq.
    JSONObject body = new JSONObject();
    try {
      body.put("label", label);
      JSONArray crew = new JSONArray();
      for (String uid : crewUserIds) {
        crew.put(new JSONObject().put("userId", uid));
      }
      body.put("crew", crew);
      JSONArray routeStops = new JSONArray();
      for (StopInput s : stops) {
        routeStops.put(new JSONObject()
            .put("seq", s.seq).put("kind", s.kind).put("label", s.label));
      }
      body.put("stops", routeStops);
    } catch (JSONException e) {
      // Encoding errors are rethrown as IOException so callers handle one exception type.
      throw new IOException("encode_failed", e);
    }
    JSONObject resp = postJson(context, "/api/v1/dispatch/runs", body);
    try {
      // The response must hold a "run" object. A missing "id" in it, or in any stop or bag, throws
      // JSONException and fails the whole call as malformed_response, unlike the lenient list
      // methods.
      JSONObject r = resp.optJSONObject("run");
      if (r == null) {
        throw new IOException("malformed_response");
      }
      return new ServerRun(r);
    } catch (JSONException e) {
      throw new IOException("malformed_response", e);
    }
  }

  /** Alerts visible to the caller; entries that fail to parse are skipped. */
  public static List<Alert> listAlerts(Context context) throws IOException {
    JSONObject resp = getJson(context, "/api/v1/dispatch/alerts");
    List<Alert> alerts = new ArrayList<>();
    // A missing or non-array "alerts" value yields an empty list rather than an error.
    JSONArray arr = resp.optJSONArray("alerts");
    if (arr == null) {
      return alerts;
    }
    for (int i = 0; i < arr.length(); i++) {
      try {
        // An entry that is not an object or lacks "id" throws here and is dropped; the remaining
        // entries keep their order.
        alerts.add(new Alert(arr.getJSONObject(i)));
      } catch (JSONException ignored) { }
    }
    return alerts;
  }

  /** Acknowledges an alert. */
  public static void ackAlert(Context context, String alertId) throws IOException {
    // Sends an empty object body. The response is ignored, so only an IOException from execute
    // signals failure.
    postJson(context, "/api/v1/dispatch/alerts/" + alertId + "/ack", new JSONObject());
  }

  /** Crew members visible to the caller; entries that fail to parse are skipped. */
  public static List<CrewMember> listCrew(Context context) throws IOException {
    JSONObject resp = getJson(context, "/api/v1/dispatch/crew");
    List<CrewMember> result = new ArrayList<>();
    // Same lenient pattern as listAlerts: no array gives an empty list, and entries without "id"
    // are skipped.
    JSONArray arr = resp.optJSONArray("crew");
    if (arr == null) {
      return result;
    }
    for (int i = 0; i < arr.length(); i++) {
      try {
        result.add(new CrewMember(arr.getJSONObject(i)));
      } catch (JSONException ignored) { }
    }
    return result;
  }

  /** The caller's current run, or null when there is none. */
  public static ServerRun fetchCurrentRun(Context context) throws IOException {
    JSONObject resp = getJson(context, "/api/v1/dispatch/runs/current");
    // isNull is true both for an absent key and for JSON null, and either case means no current
    // run. A non-object value also gives null through optJSONObject below.
    if (resp.isNull("run")) {
      return null;
    }
    try {
      JSONObject run = resp.optJSONObject("run");
      return run == null ? null : new ServerRun(run);
    } catch (JSONException e) {
      throw new IOException("malformed_run_response", e);
    }
  }

  /** Runs visible to the caller; entries that fail to parse are skipped. */
  public static List<RunSummary> listRuns(Context context) throws IOException {
    JSONObject resp = getJson(context, "/api/v1/dispatch/runs");
    List<RunSummary> runs = new ArrayList<>();
    JSONArray arr = resp.optJSONArray("runs");
    if (arr == null) {
      return runs;
    }
    for (int i = 0; i < arr.length(); i++) {
      try {
        runs.add(new RunSummary(arr.getJSONObject(i)));
      } catch (JSONException ignored) { }
    }
    return runs;
  }

  /** Live locations and events of a run. */
  public static LiveRunSnapshot getRunLive(Context context, String runId) throws IOException {
    // GET on the same path that postLocation POSTs to.
    JSONObject resp = getJson(context, "/api/v1/dispatch/runs/" + runId + "/locations");
    try {
      // The snapshot constructor throws only when a locations or events entry is not a JSON
      // object.
      return new LiveRunSnapshot(resp);
    } catch (JSONException e) {
      throw new IOException("malformed_live_run", e);
    }
  }

  /**
   * bagId is left out when null or empty, and latitude and longitude are each left out
   * independently when null. A NaN or infinite coordinate makes put throw, which surfaces as
   * encode_failed.
   */
  public static void postCustody(Context context, String runId, String bagId, String type,
                                 Double lat, Double lng, String capturedAtIso) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("runId", runId);
      if (bagId != null && !bagId.isEmpty()) {
        body.put("bagId", bagId);
      }
      body.put("type", type);
      if (lat != null) {
        body.put("latitude", lat);
      }
      if (lng != null) {
        body.put("longitude", lng);
      }
      body.put("capturedAt", capturedAtIso);
    } catch (JSONException e) {
      throw new IOException("encode_failed", e);
    }
    postJson(context, "/api/v1/dispatch/custody", body);
  }

  /**
   * Coordinates are primitives, so they are always sent. Only accuracy is optional, and it is
   * widened from float to double before encoding.
   */
  public static void postLocation(Context context, String runId, double lat, double lng,
                                  Float accuracyM, String capturedAtIso) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("latitude", lat);
      body.put("longitude", lng);
      if (accuracyM != null) {
        body.put("accuracyM", accuracyM.doubleValue());
      }
      body.put("capturedAt", capturedAtIso);
    } catch (JSONException e) {
      throw new IOException("encode_failed", e);
    }
    postJson(context, "/api/v1/dispatch/runs/" + runId + "/locations", body);
  }

  /**
   * With both coordinates null the body is just {}, and the request is still sent.
   */
  public static void raiseDuress(Context context, String runId, Double lat, Double lng)
      throws IOException {
    JSONObject body = new JSONObject();
    try {
      if (lat != null) {
        body.put("latitude", lat);
      }
      if (lng != null) {
        body.put("longitude", lng);
      }
    } catch (JSONException e) {
      throw new IOException("encode_failed", e);
    }
    postJson(context, "/api/v1/dispatch/runs/" + runId + "/duress", body);
  }

  /**
   * Submits a crew-member-supplied delivery code for a stop. Returns the server's
   * result, or "denied" when the response carries none.
   */
  public static String verifyDelivery(Context context, String runId, String stopId,
                                      String code, Double lat, Double lng,
                                      String capturedAtIso) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("code", code);
      if (lat != null) {
        body.put("latitude", lat);
      }
      if (lng != null) {
        body.put("longitude", lng);
      }
      if (capturedAtIso != null) {
        body.put("capturedAt", capturedAtIso);
      }
    } catch (JSONException e) {
      throw new IOException("encode_failed", e);
    }
    // Results other than the default come only from the server. An empty success body becomes {}
    // in execute, so a missing "result" key yields "denied".
    JSONObject resp = postJson(context,
        "/api/v1/dispatch/runs/" + runId + "/stops/" + stopId + "/verify-delivery",
        body);
    return resp.optString("result", "denied");
  }

  // ── Internals ────────────────────────────────────────────────────────────

  private static JSONObject execute(Context context, Request.Builder request) throws IOException {
    // The header is added after getJson or postJson has resolved the base URL, so a missing base
    // URL is reported before a missing token. Both checks throw before any network call.
    request.header("Authorization", "Bearer " + token(context));
    // try-with-resources closes the response and releases its connection on every path, including
    // the throws below.
    try (Response resp = CLIENT.newCall(request.build()).execute()) {
      ResponseBody body = resp.body();
      // The body is read before the status check so error text can go into the message; for
      // example, a 404 with body "not found" becomes "http_404: not found".
      String text = body == null ? "" : body.string();
      if (!resp.isSuccessful()) {
        throw new IOException("http_" + resp.code() + (text.isEmpty() ? "" : ": " + text));
      }
      // An empty success body, such as a 204, maps to an empty object so callers' opt lookups fall
      // back to their defaults.
      if (text.isEmpty()) {
        return new JSONObject();
      }
      try {
        // The body must be a JSON object. A top-level array or plain text also ends as
        // non_json_response.
        return new JSONObject(text);
      } catch (JSONException json) {
        throw new IOException("non_json_response", json);
      }
    }
  }

  private static JSONObject postJson(Context context, String path, JSONObject body)
      throws IOException {
    // The body is serialized once into a UTF-8 JSON request body.
    RequestBody rb = RequestBody.create(body.toString(), JSON);
    // The URL is plain concatenation of base URL and path. If OkHttp cannot parse the result,
    // url() throws IllegalArgumentException, not IOException.
    Request.Builder b = new Request.Builder().url(baseUrl(context) + path).method("POST", rb);
    return execute(context, b);
  }

  private static JSONObject getJson(Context context, String path) throws IOException {
    Request.Builder b = new Request.Builder().url(baseUrl(context) + path).get();
    return execute(context, b);
  }

  /**
   * Null or empty base URL is reported as not_activated, the same code a missing token gives.
   */
  private static String baseUrl(Context context) throws IOException {
    String raw = new PolicyManager(context).getBaseUrl();
    if (Strings.isNullOrEmpty(raw)) {
      throw new IOException("not_activated");
    }
    return raw;
  }

  private static String token(Context context) throws IOException {
    // A new PolicyManager is built for each lookup, so every request reads the current token.
    String token = new PolicyManager(context).getDeviceToken();
    if (Strings.isNullOrEmpty(token)) {
      throw new IOException("not_activated");
    }
    return token;
  }

  // ── Value holders ────────────────────────────────────────────────────────

  public static final class ServerRun {
    /**
     * id is required; the other text fields default to empty strings.
     */
    public final String id;
    public final String label;
    public final String status;
    public final String mucRoomJid;
    public final List<ServerStop> stops;
    public final List<ServerBag> bags;

    public ServerRun(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.label = json.optString("label", "");
      this.status = json.optString("status", "");
      // An absent key and a JSON null both become Java null, so callers can test mucRoomJid
      // against null.
      this.mucRoomJid = json.isNull("mucRoomJid") ? null : json.optString("mucRoomJid", null);
      stops = new ArrayList<>();
      JSONArray arrStops = json.optJSONArray("stops");
      if (arrStops != null) {
        for (int i = 0; i < arrStops.length(); i++) {
          // getJSONObject is strict, so one malformed stop or bag aborts the whole ServerRun.
          stops.add(new ServerStop(arrStops.getJSONObject(i)));
        }
      }
      bags = new ArrayList<>();
      JSONArray arrBags = json.optJSONArray("bags");
      if (arrBags != null) {
        for (int i = 0; i < arrBags.length(); i++) {
          bags.add(new ServerBag(arrBags.getJSONObject(i)));
        }
      }
    }
  }

  public static final class ServerBag {
    public final String id;
    public final String tagId;
    public final long amountCents;
    public final String pickupStopId;

    public ServerBag(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.tagId = json.optString("tagId", "");
      // Absent or JSON null declaredAmountCents gives 0, and optLong falls back to 0 for
      // non-numeric values too.
      this.amountCents = json.isNull("declaredAmountCents")
          ? 0L : json.optLong("declaredAmountCents", 0L);
      this.pickupStopId = json.isNull("pickupStopId")
          ? null : json.optString("pickupStopId", null);
    }
  }

  /** Stop as sent into createRun. */
  public static final class StopInput {
    /**
     * Sent unchanged as the stop's "seq"; this class does not check for order or uniqueness.
     */
    public final int seq;
    public final String kind;
    public final String label;
    public StopInput(int seq, String kind, String label) {
      this.seq = seq;
      this.kind = kind;
      this.label = label;
    }
  }

  public static final class RunSummary {
    public final String id;
    public final String label;
    public final String status;
    public final String mucRoomJid;
    public final int stopCount;
    public final int crewCount;
    public final int bagCount;
    public final List<CrewFix> positions;

    /**
     * Count fields default to 0 when absent. A position entry that is not an object throws, and
     * listRuns then drops the whole summary.
     */
    public RunSummary(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.label = json.optString("label", "");
      this.status = json.optString("status", "");
      this.mucRoomJid = json.isNull("mucRoomJid") ? null : json.optString("mucRoomJid", null);
      this.stopCount = json.optInt("stopCount", 0);
      this.crewCount = json.optInt("crewCount", 0);
      this.bagCount = json.optInt("bagCount", 0);
      positions = new ArrayList<>();
      JSONArray pos = json.optJSONArray("positions");
      if (pos != null) {
        for (int i = 0; i < pos.length(); i++) {
          positions.add(new CrewFix(pos.getJSONObject(i)));
        }
      }
    }
  }

  public static final class LiveRunSnapshot {
    public final String id;
    public final String label;
    public final String status;
    public final List<CrewFix> locations;
    public final List<LiveEvent> events;

    public LiveRunSnapshot(JSONObject json) throws JSONException {
      // The run header is optional: without it, id, label and status are empty strings while
      // locations and events are still parsed.
      JSONObject run = json.optJSONObject("run");
      this.id = run == null ? "" : run.optString("id", "");
      this.label = run == null ? "" : run.optString("label", "");
      this.status = run == null ? "" : run.optString("status", "");
      locations = new ArrayList<>();
      JSONArray locs = json.optJSONArray("locations");
      if (locs != null) {
        for (int i = 0; i < locs.length(); i++) {
          locations.add(new CrewFix(locs.getJSONObject(i)));
        }
      }
      events = new ArrayList<>();
      JSONArray evs = json.optJSONArray("events");
      if (evs != null) {
        for (int i = 0; i < evs.length(); i++) {
          events.add(new LiveEvent(evs.getJSONObject(i)));
        }
      }
    }
  }

  /**
   * Reads "lat" and "lng", whereas ServerStop and Alert read "latitude" and "longitude".
   */
  public static final class CrewFix {
    public final String userId;
    public final String displayName;
    public final double lat;
    public final double lng;
    /** null when the fix carries no accuracy. */
    @androidx.annotation.Nullable
    public final Double accuracyM;
    public final String capturedAtIso;

    /**
     * Never throws; a missing coordinate defaults to 0 and a missing name to "Crew".
     */
    public CrewFix(JSONObject json) {
      this.userId = json.optString("userId", "");
      this.displayName = json.optString("displayName", "Crew");
      this.lat = json.optDouble("lat", 0);
      this.lng = json.optDouble("lng", 0);
      // Null when absent or JSON null. optDouble without a fallback gives NaN for a non-numeric
      // value.
      this.accuracyM = json.isNull("accuracyM") ? null : json.optDouble("accuracyM");
      this.capturedAtIso = json.optString("capturedAt", "");
    }
  }

  public static final class LiveEvent {
    public final String id;
    public final String type;
    public final String actorUserId;
    public final String actorName;
    @androidx.annotation.Nullable
    public final String bagTagId;
    @androidx.annotation.Nullable
    public final Double lat;
    @androidx.annotation.Nullable
    public final Double lng;
    public final String capturedAtIso;

    /**
     * Never throws, so every object entry of a snapshot's events array becomes an event.
     */
    public LiveEvent(JSONObject json) {
      this.id = json.optString("id", "");
      this.type = json.optString("type", "");
      this.actorUserId = json.optString("actorUserId", "");
      this.actorName = json.optString("actorName", "Crew");
      this.bagTagId = json.isNull("bagTagId") ? null : json.optString("bagTagId", null);
      // Each coordinate is checked separately, so one may be null while the other is set.
      this.lat = json.isNull("lat") ? null : json.optDouble("lat");
      this.lng = json.isNull("lng") ? null : json.optDouble("lng");
      this.capturedAtIso = json.optString("capturedAt", "");
    }
  }

  public static final class ServerStop {
    public final String id;
    public final int seq;
    public final String kind;
    public final String status;
    public final String label;
    public final Double lat;
    public final Double lng;
    public final boolean deliveryTokenRequired;

    /**
     * id is required, and a missing id fails the enclosing ServerRun. Status defaults to "PENDING"
     * and deliveryTokenRequired to false.
     */
    public ServerStop(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.seq = json.optInt("seq", 0);
      this.kind = json.optString("kind", "");
      this.status = json.optString("status", "PENDING");
      this.label = json.optString("label", "");
      // Absent or JSON null coordinates stay null rather than defaulting to 0 as CrewFix does.
      this.lat = json.isNull("latitude") ? null : json.optDouble("latitude");
      this.lng = json.isNull("longitude") ? null : json.optDouble("longitude");
      this.deliveryTokenRequired = json.optBoolean("deliveryTokenRequired", false);
    }
  }

  public static final class CrewMember {
    public final String id;
    public final String jid;
    @androidx.annotation.Nullable
    public final String displayName;
    public final boolean isDispatcher;

    /**
     * Throws without "id", and listCrew then skips the member. displayName is null when absent or
     * JSON null.
     */
    public CrewMember(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.jid = json.optString("jid", "");
      this.displayName = json.isNull("displayName")
          ? null : json.optString("displayName", null);
      this.isDispatcher = json.optBoolean("isDispatcher", false);
    }
  }

  public static final class Alert {
    public final String id;
    public final String kind;
    public final String runId;
    @androidx.annotation.Nullable
    public final String runLabel;
    public final String raisedBy;
    @androidx.annotation.Nullable
    public final Double lat;
    @androidx.annotation.Nullable
    public final Double lng;
    @androidx.annotation.Nullable
    public final String note;
    public final String createdAtIso;

    /**
     * Throws without "id", and listAlerts then skips the alert. Optional text and coordinate
     * fields become null when absent or JSON null.
     */
    public Alert(JSONObject json) throws JSONException {
      this.id = json.getString("id");
      this.kind = json.optString("kind", "");
      this.runId = json.optString("runId", "");
      this.runLabel = json.isNull("runLabel") ? null : json.optString("runLabel", null);
      this.raisedBy = json.optString("raisedBy", "");
      this.lat = json.isNull("latitude") ? null : json.optDouble("latitude");
      this.lng = json.isNull("longitude") ? null : json.optDouble("longitude");
      this.note = json.isNull("note") ? null : json.optString("note", null);
      this.createdAtIso = json.optString("createdAt", "");
    }
  }
}
