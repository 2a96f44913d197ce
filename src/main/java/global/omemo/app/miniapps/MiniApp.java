package global.omemo.app.miniapps;

import android.content.Context;
import android.content.Intent;

/**
 * A mini-app available on the Apps hub: each module provides its own metadata + open Intent.
 *
 * <p>Kept deliberately small: the launcher grid only needs an icon, label, and an
 * Intent to fire on tap.
 */
public interface MiniApp {

    /** Stable identifier. */
    String id();

    /** Resource id for the human-readable label shown in the grid. */
    int labelRes();

    /** Resource id for a short subtitle. */
    int subtitleRes();

    /** Resource id for the per-app icon. */
    int iconRes();

    /** The Activity intent that opens this app. */
    Intent openIntent(Context ctx);
}
