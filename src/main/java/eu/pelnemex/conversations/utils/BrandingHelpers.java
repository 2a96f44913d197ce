package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import global.omemo.app.policy.PolicyManager;

/** Brand values that the portal's policy sets: policy switches, texts, colours and asset URLs. */
public final class BrandingHelpers {

    private BrandingHelpers() {}

    public static boolean policyBool(Context context, String key) {
        return new PolicyManager(context).getBool(key, false);
    }

    public static String policyString(Context context, String key) {
        return new PolicyManager(context).getString(key, null);
    }

    /** A colour such as {@code #3366FF}, or null when the text is no colour. */
    public static Integer parseColor(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Integer themePrimaryColor(Context context) {
        return parseColor(policyString(context, "theme_primary_color"));
    }

    /**
     * The URL of a brand asset named by a policy key: an absolute http(s) URL as it stands, a path
     * relative to the portal base URL resolved against it, null otherwise.
     */
    public static String resolveAssetUrl(Context context, String key) {
        final String value = policyString(context, key);
        if (value == null || value.trim().isEmpty()) return null;
        final String scheme = Uri.parse(value).getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) return value;
        final String base = new PolicyManager(context).getBaseUrl();
        if (scheme != null || base == null) return null;
        return base.replaceAll("/+$", "") + (value.startsWith("/") ? "" : "/") + value;
    }

    /** Whether the Apps section has at least one tile to show. */
    public static boolean anyMiniAppEnabled(Context context) {
        return global.omemo.app.miniapps.MiniAppRegistry.anyEnabled(context);
    }
}
