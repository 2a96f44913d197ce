/*
 * Downloads brand images named by policy keys and puts them on views. Each apply method resolves a
 * URL, returns early when the URL is null or empty or the view is null, and hands fetch a callback
 * that sets the view. fetch queues an asynchronous GET on one shared OkHttp client with a disk
 * cache, decodes the body into a Bitmap on the network thread and posts the callback to the main
 * looper. A failure at any step is only logged, so the view keeps what it showed before.
 */
package global.omemo.app.branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.utils.BrandingHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Loads the brand logo and wallpaper images from policy-resolved URLs and applies them to views.
*/
public final class BrandAssetLoader {

	private static final String TAG = "BrandAssetLoader";

	private static final Executor BACKGROUND = Executors.newCachedThreadPool();

	/**
	 * Main-thread handler; view updates go through it because OkHttp delivers callbacks on its own
	 * threads.
	 */
	private static final Handler UI = new Handler(Looper.getMainLooper());

	/**
	 * Built lazily by client() with double-checked locking; volatile so a thread reading it
	 * outside the lock sees a fully built client.
	 */
	private static volatile OkHttpClient sClient;

	private BrandAssetLoader() {
	}

	public static void applyImageView(final Context context,
									  final ImageView target) {
		final String url = BrandingHelpers.resolveAssetUrl(
				context, "brand_logo_url");
		if (Strings.isNullOrEmpty(url) || target == null) {
			return;
		}
		fetch(context, url, (bitmap) -> target.setImageBitmap(bitmap));
	}

	public static void applyToolbarLogo(final Context context,
										 final MaterialToolbar toolbar) {
		final String url = BrandingHelpers.resolveAssetUrl(
				context, "brand_logo_url");
		if (Strings.isNullOrEmpty(url) || toolbar == null) {
			return;
		}
		fetch(context, url, (bitmap) -> toolbar.setLogo(
				new BitmapDrawable(context.getResources(), bitmap)));
	}

	public static void applyWallpaperBackground(final Context context,
												final View target) {
		final String url = BrandingHelpers.resolveAssetUrl(
				context, "chat_wallpaper_url");
		if (Strings.isNullOrEmpty(url) || target == null) {
			return;
		}
		fetch(context, url, (bitmap) -> target.setBackground(
				new BitmapDrawable(context.getResources(), bitmap)));
	}

	/**
	 * The field is read once into a local for the unlocked fast path and checked again under the
	 * lock so only one client is made; its cache sits in a brand-assets folder under the app cache
	 * dir, capped at 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static OkHttpClient client(final Context context) {
		OkHttpClient local = sClient;
		if (local != null) {
			return local;
		}
		synchronized (BrandAssetLoader.class) {
			if (sClient == null) {
				final File cacheDir = new File(context.getCacheDir(),
						"brand-assets");
				sClient = new OkHttpClient.Builder()
						.cache(new Cache(cacheDir, 10L * 1024 * 1024))
						.build();
			}
			return sClient;
		}
	}

	private static void fetch(final Context context,
							   final String url,
							   final BitmapHandler onSuccess) {
		final Request request = new Request.Builder()
				.url(url)
				.get()
				.build();
		client(context).newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				Log.i(Config.LOGTAG,
						TAG + ": fetch failed for " + url
								+ ": " + e.getMessage());
			}

			@Override
			public void onResponse(final Call call,
									final Response response) {
				// try-with-resources closes the body on every path, including the early returns
				// for a bad status or undecodable data.
				try (ResponseBody body = response.body()) {
					if (!response.isSuccessful()
							|| body == null) {
						Log.i(Config.LOGTAG,
								TAG + ": " + url + " returned "
										+ response.code());
						return;
					}
					final byte[] raw = body.bytes();
					// decodeByteArray gives null for bytes that are not a supported image, which
					// the next check handles.
					final Bitmap bmp = BitmapFactory.decodeByteArray(
							raw, 0, raw.length);
					if (bmp == null) {
						Log.i(Config.LOGTAG,
								TAG + ": failed to decode bitmap from "
										+ url);
						return;
					}
					// The bitmap is handed to the main thread here because every callback passed
					// in touches a view.
					UI.post(() -> onSuccess.onBitmap(bmp));
				} catch (final IOException e) {
					Log.i(Config.LOGTAG,
							TAG + ": read failed for " + url
									+ ": " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Receives a decoded bitmap; fetch invokes it only through the main-thread handler.
	 */
	@FunctionalInterface
	public interface BitmapHandler {
		void onBitmap(Bitmap bitmap);
	}
}
