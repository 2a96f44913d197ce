package global.omemo.app.ptt.audio;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import eu.pelnemex.conversations.Config;

/**
 * Selects the shipped {@link OpusCodec}: the platform {@link MediaCodecOpusCodec}
 * on devices (API 29+) whose {@code MediaCodecList} can both encode and decode
 * {@code audio/opus}.
 */
public final class OpusCodecFactory {
    private OpusCodecFactory() {
    }

    /**
     * @throws OpusException when no Opus codec is available on this device
     */
    public static OpusCodec create() throws OpusException {
        // Throws instead of returning null, so callers either check isAvailable or handle
        // OpusException.
        if (!isAvailable()) {
            throw new OpusException("no Opus codec available on this device (API "
                    + Build.VERSION.SDK_INT + ")");
        }
        return new MediaCodecOpusCodec();
    }

    /** Whether this device can encode and decode Opus. */
    public static boolean isAvailable() {
        // Devices below API 29 are rejected without querying the codec list.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        // Both directions are required; a device that can only decode counts as unavailable.
        return hasCodec(true) && hasCodec(false);
    }

    private static boolean hasCodec(final boolean encoder) {
        try {
            final MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_OPUS,
                    OpusCodec.SAMPLE_RATE_HZ,
                    OpusCodec.CHANNELS);
            final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            return (encoder ? list.findEncoderForFormat(format) : list.findDecoderForFormat(format)) != null;
        } catch (final Exception e) {
            Log.d(Config.LOGTAG, "ptt: opus " + (encoder ? "encoder" : "decoder") + " detect failed", e);
            return false;
        }
    }
}
