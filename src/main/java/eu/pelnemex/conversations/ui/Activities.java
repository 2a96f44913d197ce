package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.color.MaterialColors;

/** Window helpers shared by the screens. */
public final class Activities {

    private Activities() {}

    /** Gives the system bars the theme's surface colour, with dark icons on a light surface. */
    public static void setStatusAndNavigationBarColors(Activity activity, View view) {
        final int surface = MaterialColors.getColor(view, com.google.android.material.R.attr.colorSurface);
        activity.getWindow().setStatusBarColor(surface);
        activity.getWindow().setNavigationBarColor(surface);
        final boolean light = ColorUtils.calculateLuminance(surface) > 0.5;
        final WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), view);
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
