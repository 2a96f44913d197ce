/*
 * Resamples 16-bit samples by the mode's pitch factor using linear interpolation, changing pitch
 * and length together.
 */
package eu.pelnemex.conversations.utils;

public final class VoiceChangerEffects {

    private VoiceChangerEffects() {
    }

    public static short[] apply(final short[] input, final VoiceChangerMode mode) {
        final float pitchFactor = mode.pitchFactor;
        // Returns the input array itself when nothing would change.
        if (mode == VoiceChangerMode.OFF || Math.abs(pitchFactor - 1.0f) < 0.001f || input.length == 0) {
            return input;
        }
        if (Math.abs(pitchFactor - 1.0f) < 0.001f) {
            return input;
        }
        // 1000 samples at 1.45 give 690 outputs; at 0.70, 1429.
        final int outputLength = Math.max(1, Math.round(input.length / pitchFactor));
        final short[] output = new short[outputLength];
        for (int index = 0; index < outputLength; index++) {
            final float position = index * pitchFactor;
            final int left = (int) position;
            // Clamped so the last step never reads past the end.
            final int right = Math.min(left + 1, input.length - 1);
            final float fraction = position - left;
            final float sample = (input[left] * (1f - fraction)) + (input[right] * fraction);
            // Clamp to the 16-bit range before casting.
            output[index] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) sample));
        }
        return output;
    }
}
