/*
 * Turns a tap on a mini-app card into one activity launch, picked by the case number fixed at
 * construction. Case 0 sends the card's cepUrl to a browser, case 1 loads a map activity by class
 * name and passes the card's coordinates, and any other value fills AlertDetailActivity from the
 * card's JSON. Each branch starts its activity through the application context with
 * FLAG_ACTIVITY_NEW_TASK. Each branch also catches Throwable, so a card with bad data makes the
 * tap do nothing rather than crash.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.miniapps.crypto.sentinel.AlertDetailActivity;

import org.json.JSONObject;

/**
 * Opens the target of a tapped mini-app card: the card's web page, a map
 * activity focused on the card's position, or the alert details.
 */
public final class MessageAdapterCardClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 opens the web page, 1 opens the map, and every other value
     * opens the alert details.
     */
    public final int caseId;
    public final MiniAppCard.Card card;

    public MessageAdapterCardClickListener(final MiniAppCard.Card card, final int i) {
        this.card = card;
        this.caseId = i;
    }

    @Override
    public final void onClick(final View view) {
        final JSONObject data = this.card.data;
        switch (this.caseId) {
            case 0:
                try {
                    // A missing key gives the empty default, so a card without a link takes the
                    // outer return and the tap has no effect.
                    final String cepUrl = data.optString("cepUrl", "");
                    if (!cepUrl.isEmpty()) {
                        final Uri uri = Uri.parse(cepUrl);
                        final String scheme = uri.getScheme();
                        // Only http and https links go through. A link with no scheme, such as a
                        // bare path, has a null scheme, fails both checks and returns.
                        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                            return;
                        }
                        final Intent intent = new Intent("android.intent.action.VIEW", uri);
                        // BROWSABLE limits the resolved activity to those that accept links opened
                        // from a browser.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // FLAG_ACTIVITY_NEW_TASK, which is needed because the start
                        // goes through the application context and not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().getApplicationContext().startActivity(intent);
                        return;
                    }
                    return;
                } catch (Throwable e) {
                    return;
                }
            case 1:
                try {
                    // The NaN fallback covers both a missing key and a non-numeric value, and a
                    // position is used only when both coordinates are real numbers.
                    final double lat = data.optDouble("lat", Double.NaN);
                    final double lon = data.optDouble("lon", Double.NaN);
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        // An AVIATION_TRACK card opens the aviation activity, and a card of any
                        // other kind opens the marine one.
                        final String className = card.kind == MiniAppCard.Kind.AVIATION_TRACK
                                ? "global.omemo.app.miniapps.aviation.AviationActivity"
                                : "global.omemo.app.miniapps.marine.MarineActivity";
                        // The class is looked up by name when the tap happens. If it cannot be
                        // found, the exception is caught and the tap does nothing.
                        final Class<?> gotoClass = Class.forName(className);
                        final Intent intent = new Intent(view.getContext(), gotoClass);
                        intent.putExtra("focus_lat", lat);
                        intent.putExtra("focus_lon", lon);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().getApplicationContext().startActivity(intent);
                        return;
                    }
                    return;
                } catch (Throwable e) {
                    return;
                }
            default:
                try {
                    Intent intent = new Intent(view.getContext(), AlertDetailActivity.class);
                    // Optional fields become extras only when the key exists, so the detail screen
                    // sees them as absent rather than empty. Kind, severity, chain and address are
                    // always sent with defaults. For example, a card without severity sends
                    // "MEDIUM".
                    if (data.has("alertId")) {
                        // The extra names differ from the JSON keys: alertId becomes alert_id,
                        // newBalance becomes new_balance and createdAt becomes created_iso.
                        intent.putExtra("alert_id", data.optString("alertId"));
                    }
                    intent.putExtra("kind", data.optString("kind", "THRESHOLD"));
                    intent.putExtra("severity", data.optString("severity", "MEDIUM"));
                    intent.putExtra("chain", data.optString("chain", ""));
                    intent.putExtra("address", data.optString("address", ""));
                    if (data.has("label")) {
                        intent.putExtra("label", data.optString("label"));
                    }
                    if (data.has("delta")) {
                        intent.putExtra("delta", data.optString("delta"));
                    }
                    if (data.has("newBalance")) {
                        intent.putExtra("new_balance", data.optString("newBalance"));
                    }
                    if (data.has("counterparty")) {
                        intent.putExtra("counterparty", data.optString("counterparty"));
                    }
                    if (data.has("createdAt")) {
                        intent.putExtra("created_iso", data.optString("createdAt"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().getApplicationContext().startActivity(intent);
                    return;
                } catch (Throwable e) {
                    return;
                }
        }
    }
}
