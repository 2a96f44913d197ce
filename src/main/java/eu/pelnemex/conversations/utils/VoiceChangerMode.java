/*
 * Lists the voice changer presets, each pairing a key string, a display string resource and the
 * pitch factor VoiceChangerEffects.apply resamples by.
 */
package eu.pelnemex.conversations.utils;

import co.silento.chat.R;

public enum VoiceChangerMode {
    OFF("off", R.string.voice_changer_mode_off, 1.0f),
    SLIGHTLY_HIGHER("higher_lite", R.string.voice_changer_mode_slightly_higher, 1.15f),
    SLIGHTLY_DEEPER("deeper_lite", R.string.voice_changer_mode_slightly_deeper, 0.87f),
    PITCHED_UP("chipmunk", R.string.voice_changer_mode_pitched_up, 1.45f),
    PITCHED_DOWN("deep", R.string.voice_changer_mode_pitched_down, 0.70f);

    public final String wireKey;
    public final int displayNameRes;
    /**
     * Above 1 raises pitch and shortens audio; below 1 lowers pitch and lengthens it.
     */
    public final float pitchFactor;

    VoiceChangerMode(final String wireKey, final int displayNameRes, final float pitchFactor) {
        this.wireKey = wireKey;
        this.displayNameRes = displayNameRes;
        this.pitchFactor = pitchFactor;
    }
}
