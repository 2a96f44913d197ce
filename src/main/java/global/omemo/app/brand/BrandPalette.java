/*
 * Holds five process-wide ARGB colours in static fields, seeded with built-in defaults and
 * overwritten from the app's colour resources when init runs. init may also replace the accent
 * with a brand primary colour taken from policy. The getters return whatever is current, so a call
 * before init sees the defaults.
 */
package global.omemo.app.brand;

import android.content.Context;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.utils.BrandingHelpers;

/** Brand-aware color palette.
*/
public final class BrandPalette {

	private static int surface = 0xFF0B1125;

	private static int surfaceContainer = 0xFF162149;

	private static int accent = 0xFF4F7FFF;

	private static int textSecondary = 0xFF8289AE;

	private static int textPrimary = 0xFFC4CCEB;

	/**
	 * Becomes true only after init finishes with a non-null context; a null context leaves this
	 * flag and every colour unchanged.
	 */
	private static volatile boolean initialised = false;

	private BrandPalette() {
	}

	public static void init(final Context context) {
		if (context == null) {
			return;
		}
		surface = ContextCompat.getColor(context,
				R.color.omemo_ui_surface);
		surfaceContainer = ContextCompat.getColor(context,
				R.color.omemo_ui_surface_container);
		accent = ContextCompat.getColor(context,
				R.color.omemo_ui_accent);
		textSecondary = ContextCompat.getColor(context,
				R.color.omemo_ui_text_secondary);
		textPrimary = ContextCompat.getColor(context,
				R.color.omemo_ui_text_primary);
		final String brandHex = BrandingHelpers.policyString(
				context, "theme_primary_color");
		// The accent is overridden only when the policy string parses as a colour and
		// themePrimaryColor then yields a value; otherwise the accent read from resources just
		// above stays.
		if (BrandingHelpers.parseColor(brandHex) != null) {
			final Integer override = BrandingHelpers.themePrimaryColor(context);
			if (override != null) {
				accent = override;
			}
		}
		initialised = true;
	}

	public static boolean isInitialised() {
		return initialised;
	}

	public static int surface() {
		return surface;
	}

	public static int surfaceContainer() {
		return surfaceContainer;
	}

	public static int accent() {
		return accent;
	}

	public static int textSecondary() {
		return textSecondary;
	}

	public static int textPrimary() {
		return textPrimary;
	}
}
