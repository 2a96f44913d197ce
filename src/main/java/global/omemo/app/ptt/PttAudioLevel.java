package global.omemo.app.ptt;

/**
 * Maps PCM16 samples to a 0..1 level on a dB scale between {@link #FLOOR_DB} and
 * {@link #CEILING_DB}. Pure math, no allocation.
 */
final class PttAudioLevel {

    private static final double PCM_FULL_SCALE = 32768.0;
    private static final double FLOOR_DB = -55.0;
    private static final double CEILING_DB = -12.0;

    private PttAudioLevel() {}

    /** Returns the 0..1 level for {@code count} valid PCM16 samples at the start of {@code pcm}. */
    public static float normalize(short[] pcm, int count) {
        if (pcm == null || count <= 0) {
            return 0f;
        }
        int length = Math.min(count, pcm.length);
        if (length == 0) {
            return 0f;
        }
        double sumSquares = 0;
        for (int i = 0; i < length; i++) {
            double s = pcm[i];
            sumSquares += s * s;
        }
        double rms = Math.sqrt(sumSquares / length);
        // Digital silence must read as 0; log10 of 0 would otherwise yield -INF.
        if (rms < 1.0) {
            return 0f;
        }
        double db = 20 * Math.log10(rms / PCM_FULL_SCALE);
        double normalized = (db - FLOOR_DB) / (CEILING_DB - FLOOR_DB);
        return (float) Math.max(0, Math.min(1, normalized));
    }
}
