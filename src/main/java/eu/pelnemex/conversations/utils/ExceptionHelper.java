package eu.pelnemex.conversations.utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/** What crash reports are sent with: the JSON media type and one shared HTTP client. */
public final class ExceptionHelper {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build();

    private ExceptionHelper() {}
}
