package global.omemo.app.activation;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.ui.ActivationActivity;

import global.omemo.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads activation material from the app's managed configuration (application restrictions)
 * published by an EMM:
 *
 *   omemo.portal_base        -> portal base URL put into the activation link
 *   omemo.activation_secret  -> an activation secret to redeem
 *   omemo.activation_secrets -> a JSON array of activation secrets to redeem in order
 *
 * If activation material is published, {@link #activationUris} and {@link #launchIfAvailable}
 * let onboarding open the activation screen without manual setup. Secrets already redeemed are
 * skipped.
 */
public final class ManagedActivation {

    public static final String KEY_ACTIVATION_SECRET = "omemo.activation_secret";
    public static final String KEY_ACTIVATION_SECRETS = "omemo.activation_secrets";
    public static final String KEY_PORTAL_BASE = "omemo.portal_base";

    private ManagedActivation() {}

    /**
     * Returns the first URI of activationUris, or null when no unredeemed secret is configured.
     */
    public static Uri activationUri(Context context) {
        final List<Uri> uris = activationUris(context);
        return uris.isEmpty() ? null : uris.get(0);
    }

    public static List<Uri> activationUris(Context context) {
        final ArrayList<Uri> uris = new ArrayList<>();
        final RestrictionsManager manager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (manager == null) {
            return uris;
        }
        final Bundle restrictions = manager.getApplicationRestrictions();
        if (restrictions == null || restrictions.isEmpty()) {
            return uris;
        }
        // A missing key falls back to the built-in default base, but an explicitly empty value
        // stops here and yields no URIs.
        final String portalBase = restrictions.getString(KEY_PORTAL_BASE, "https://portal.example");
        if (Strings.isNullOrEmpty(portalBase)) {
            return uris;
        }
        final PolicyManager policyManager = new PolicyManager(context);
        for (final String secret : readSecrets(restrictions)) {
            // Secrets are not deduplicated, so a secret listed twice yields two URIs and uses two
            // slots of the cap.
            if (Strings.isNullOrEmpty(secret) || policyManager.isActivationSecretRedeemed(secret)) {
                continue;
            }
            uris.add(
                    new Uri.Builder()
                            .scheme("omemo")
                            .authority("activate")
                            .appendQueryParameter("base", portalBase)
                            .appendQueryParameter("secret", secret)
                            .build());
            // The cap is checked after adding, so at most MAX_SECRETS URIs come back and any later
            // secrets in the list are ignored.
            if (uris.size() >= MAX_SECRETS) {
                break;
            }
        }
        return uris;
    }

    private static final int MAX_SECRETS = 5;

    /**
     * If the EMM published a managed activation secret, opens ActivationActivity with the
     * equivalent omemo://activate deep link and returns true.
     */
    public static boolean launchIfAvailable(Context context) {
        final List<Uri> uris = activationUris(context);
        if (uris.isEmpty()) {
            return false;
        }
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, uris.get(0), context, ActivationActivity.class);
        // NEW_TASK lets the call work from a non-activity context, and CLEAR_TASK removes
        // activities already in that task so activation starts alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * When the JSON array key holds valid JSON, its non-blank trimmed entries are returned and the
     * single-secret key is ignored, even if the array is empty. The single secret is used only
     * when that key is absent, blank or unparsable. For example, activation_secrets ["a", " "]
     * with activation_secret "b" gives just [a].
     */
    private static List<String> readSecrets(Bundle restrictions) {
        final ArrayList<String> secrets = new ArrayList<>();
        final String json = restrictions.getString(KEY_ACTIVATION_SECRETS, "").trim();
        if (!Strings.isNullOrEmpty(json)) {
            try {
                final JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    final String secret = array.optString(i, "").trim();
                    if (!Strings.isNullOrEmpty(secret)) {
                        secrets.add(secret);
                    }
                }
                return secrets;
            } catch (JSONException e) {
                Log.w(Config.LOGTAG, "ManagedActivation: bad activation_secrets JSON", e);
            }
        }
        final String secret = restrictions.getString(KEY_ACTIVATION_SECRET, "").trim();
        if (!Strings.isNullOrEmpty(secret)) {
            secrets.add(secret);
        }
        return secrets;
    }
}
