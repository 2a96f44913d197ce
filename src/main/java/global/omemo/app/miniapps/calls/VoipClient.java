package global.omemo.app.miniapps.calls;

import android.content.Context;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portal's phone-number API (/api/v1/voip/...): countries, number search and purchase, owned
 * numbers, SMS threads and voicemail. Every call blocks, so it runs off the main thread. A non-2xx
 * answer throws IOException("http_&lt;code&gt;:&lt;body&gt;"), the server's JSON error body after the
 * first colon, which the screens read for the error code.
 */
public final class VoipClient {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private VoipClient() {
    }

    public static final class Country {
        public final String code;
        public final String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /** The picker shows the name, and BuyNumberActivity maps the name back to the code. */
        @Override
        public String toString() {
            return name;
        }
    }

    public static final class AvailableNumber {
        public final String e164;
        public final String locality;
        public final String region;
        public final boolean sms;
        public final boolean mms;

        AvailableNumber(JSONObject o) {
            e164 = o.optString("e164", "");
            locality = str(o, "locality");
            region = str(o, "region");
            sms = o.optBoolean("sms", false);
            mms = o.optBoolean("mms", false);
        }
    }

    public static final class SearchResult {
        public final boolean regulatoryBundleRequired;
        public final int rentalCents;
        public final int inboundCentsPerMin;
        public final List<AvailableNumber> numbers = new ArrayList<>();

        SearchResult(JSONObject o) {
            regulatoryBundleRequired = o.optBoolean("regulatoryBundleRequired", false);
            rentalCents = o.optInt("rentalCents", 0);
            inboundCentsPerMin = o.optInt("inboundCentsPerMin", 0);
            final JSONArray arr = o.optJSONArray("numbers");
            for (int i = 0; arr != null && i < arr.length(); i++) numbers.add(new AvailableNumber(arr.optJSONObject(i)));
        }
    }

    public static final class OwnedNumber {
        public final String id;
        public final String e164;
        public final String status;
        public final String label;
        public final String country;
        public final String numberType;
        public final int monthlyRentalCents;
        public final String nextRenewalAtIso;
        public final boolean sms;

        OwnedNumber(JSONObject o) {
            id = o.optString("id", "");
            e164 = o.optString("e164", "");
            status = o.optString("status", "");
            label = str(o, "label");
            country = o.optString("country", "");
            numberType = o.optString("numberType", "");
            monthlyRentalCents = o.optInt("monthlyRentalCents", 0);
            nextRenewalAtIso = str(o, "nextRenewalAt");
            sms = o.optBoolean("sms", false);
        }
    }

    public static final class SmsThread {
        public final String id;
        public final String peerE164;
        public final String ownedPhoneNumberId;
        public final String label;
        public final String preview;
        public final String lastMessageAtIso;
        public final int unreadCount;

        SmsThread(JSONObject o) {
            id = o.optString("id", "");
            peerE164 = o.optString("peerE164", "");
            ownedPhoneNumberId = o.optString("ownedPhoneNumberId", "");
            label = str(o, "label");
            preview = str(o, "preview");
            lastMessageAtIso = str(o, "lastMessageAt");
            unreadCount = o.optInt("unreadCount", 0);
        }
    }

    public static final class SmsMessage {
        public final String id;
        public final String direction;
        public final String fromE164;
        public final String toE164;
        public final String body;
        public final String status;
        public final String sentAtIso;
        public final String deliveredAtIso;

        public SmsMessage(JSONObject o) {
            id = o.optString("id", "");
            direction = o.optString("direction", "");
            fromE164 = o.optString("fromE164", "");
            toE164 = o.optString("toE164", "");
            body = o.optString("body", "");
            status = str(o, "status");
            sentAtIso = str(o, "sentAt");
            deliveredAtIso = str(o, "deliveredAt");
        }

        public boolean isOutbound() {
            return "OUTBOUND".equals(direction);
        }
    }

    public static final class SmsThreadPage {
        public final SmsThread thread;
        public final List<SmsMessage> messages = new ArrayList<>();

        SmsThreadPage(JSONObject o) {
            final JSONObject t = o.optJSONObject("thread");
            thread = t == null ? null : new SmsThread(t);
            final JSONArray arr = o.optJSONArray("messages");
            for (int i = 0; arr != null && i < arr.length(); i++) messages.add(new SmsMessage(arr.optJSONObject(i)));
        }
    }

    public static final class Voicemail {
        public final String id;
        public final String callerE164;
        public final String e164;
        public final String label;
        public final long durationSec;
        public final String createdAtIso;
        public final String readAtIso;

        Voicemail(JSONObject o) {
            id = o.optString("id", "");
            callerE164 = o.optString("callerE164", "");
            e164 = o.optString("e164", "");
            label = str(o, "label");
            durationSec = o.optLong("durationSec", 0L);
            createdAtIso = str(o, "createdAt");
            readAtIso = str(o, "readAt");
        }
    }

    /** JSON null and a missing key both read as null (optString alone gives "null"). */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    public static List<Country> listCountries(Context context) throws IOException {
        final JSONArray arr = call(context, "GET", url(context, "countries").build(), null).optJSONArray("countries");
        final List<Country> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            out.add(new Country(o.optString("code", ""), o.optString("name", "")));
        }
        return out;
    }

    public static SearchResult searchNumbers(Context context, String country, String type, String contains,
                                             String region, int limit) throws IOException {
        final HttpUrl.Builder u = url(context, "numbers/available")
                .addQueryParameter("country", country)
                .addQueryParameter("type", type)
                .addQueryParameter("limit", String.valueOf(limit));
        if (!Strings.isNullOrEmpty(contains)) u.addQueryParameter("contains", contains);
        if (!Strings.isNullOrEmpty(region)) u.addQueryParameter("region", region);
        return new SearchResult(call(context, "GET", u.build(), null));
    }

    public static OwnedNumber purchaseNumber(Context context, String e164, String numberType, String country,
                                             String label, String bundleSid) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("e164", e164).put("numberType", numberType).put("country", country);
            if (label != null) body.put("label", label);
            if (bundleSid != null) body.put("bundleSid", bundleSid);
        } catch (JSONException e) {
            throw new IOException("json", e);
        }
        return new OwnedNumber(call(context, "POST", url(context, "numbers").build(), body));
    }

    public static List<OwnedNumber> listOwnedNumbers(Context context) throws IOException {
        final JSONArray arr = call(context, "GET", url(context, "numbers").build(), null).optJSONArray("numbers");
        final List<OwnedNumber> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(new OwnedNumber(arr.optJSONObject(i)));
        return out;
    }

    public static void releaseNumber(Context context, String id) throws IOException {
        call(context, "DELETE", url(context, "numbers").addPathSegment(id).build(), null);
    }

    public static List<SmsThread> listSmsThreads(Context context, String phoneId, int limit, String cursor)
            throws IOException {
        final HttpUrl.Builder u = url(context, "sms/threads").addQueryParameter("limit", String.valueOf(limit));
        if (!Strings.isNullOrEmpty(phoneId)) u.addQueryParameter("phoneId", phoneId);
        if (!Strings.isNullOrEmpty(cursor)) u.addQueryParameter("cursor", cursor);
        final JSONArray arr = call(context, "GET", u.build(), null).optJSONArray("threads");
        final List<SmsThread> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(new SmsThread(arr.optJSONObject(i)));
        return out;
    }

    public static SmsThreadPage getSmsThread(Context context, String threadId, int limit, String cursor)
            throws IOException {
        final HttpUrl.Builder u = url(context, "sms/threads").addPathSegment(threadId)
                .addQueryParameter("limit", String.valueOf(limit));
        if (!Strings.isNullOrEmpty(cursor)) u.addQueryParameter("cursor", cursor);
        return new SmsThreadPage(call(context, "GET", u.build(), null));
    }

    public static void markThreadRead(Context context, String threadId) throws IOException {
        call(context, "POST", url(context, "sms/threads").addPathSegment(threadId).addPathSegment("read").build(),
                new JSONObject());
    }

    public static SmsMessage sendSms(Context context, String ownedPhoneId, String to, String body) throws IOException {
        final JSONObject req = new JSONObject();
        try {
            req.put("ownedPhoneId", ownedPhoneId).put("to", to).put("body", body);
        } catch (JSONException e) {
            throw new IOException("json", e);
        }
        return new SmsMessage(call(context, "POST", url(context, "sms").build(), req));
    }

    public static List<Voicemail> listVoicemails(Context context, String phoneId) throws IOException {
        final HttpUrl.Builder u = url(context, "voicemails");
        if (!Strings.isNullOrEmpty(phoneId)) u.addQueryParameter("phoneId", phoneId);
        final JSONArray arr = call(context, "GET", u.build(), null).optJSONArray("voicemails");
        final List<Voicemail> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(new Voicemail(arr.optJSONObject(i)));
        return out;
    }

    /** Saves the recording in the cache folder as voicemail-&lt;id&gt;.wav and returns the file. */
    public static File downloadVoicemailAudio(Context context, String id) throws IOException {
        final HttpUrl u = url(context, "voicemails").addPathSegment(id).addPathSegment("audio").build();
        try (Response resp = CLIENT.newCall(request(context, u).get().build()).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code() + ":" + (resp.body() == null ? "" : resp.body().string()));
            }
            final File file = new File(context.getCacheDir(), "voicemail-" + id + ".wav");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(resp.body() == null ? new byte[0] : resp.body().bytes());
            }
            return file;
        }
    }

    public static void markVoicemailRead(Context context, String id, boolean read) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("read", read);
        } catch (JSONException e) {
            throw new IOException("json", e);
        }
        call(context, "POST", url(context, "voicemails").addPathSegment(id).addPathSegment("read").build(), body);
    }

    public static void deleteVoicemail(Context context, String id) throws IOException {
        call(context, "DELETE", url(context, "voicemails").addPathSegment(id).build(), null);
    }

    private static HttpUrl.Builder url(Context context, String path) throws IOException {
        final String baseUrl = new PolicyManager(context).getBaseUrl();
        final HttpUrl base = Strings.isNullOrEmpty(baseUrl) ? null : HttpUrl.parse(baseUrl + "/api/v1/voip/" + path);
        if (base == null) throw new IOException("not_activated");
        return base.newBuilder();
    }

    private static Request.Builder request(Context context, HttpUrl url) throws IOException {
        final String jwt = new PolicyManager(context).getDeviceToken();
        if (Strings.isNullOrEmpty(jwt)) throw new IOException("not_activated");
        return new Request.Builder().url(url).header("Authorization", "Bearer " + jwt);
    }

    /** A 2xx with an empty body (204) reads as an empty object. */
    private static JSONObject call(Context context, String method, HttpUrl url, JSONObject body) throws IOException {
        final Request req = request(context, url)
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON))
                .build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            final String text = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code() + ":" + text);
            try {
                return new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }
}
