package global.omemo.app.ptt.audio;

import java.io.Closeable;

/**
 * The Opus codec surface the engine depends on: 20 ms frames at 16 kHz mono.
 *
 * <p>{@link Encoder#setBitrate(int)} lets backpressure dial the encoder down,
 * and {@link Decoder#concealLoss()} supplies PCM for a missing frame.</p>
 */
public interface OpusCodec extends Closeable {

    int SAMPLE_RATE_HZ = 16_000;
    int CHANNELS = 1;
    int FRAME_MS = 20;
    /**
     * 16,000 × 20 / 1000 = 320 samples, or 640 bytes of 16-bit PCM per frame. The decoder's
     * OpusHead is built from these same values.
     */
    int SAMPLES_PER_FRAME = SAMPLE_RATE_HZ * FRAME_MS / 1000;

    int DEFAULT_BITRATE_BPS = 16_000;
    int BACKPRESSURE_BITRATE_BPS = 12_000;

    @Override
    void close();

    Encoder newEncoder() throws OpusException;

    Decoder newDecoder() throws OpusException;

    interface Encoder extends Closeable {
        /**
         * Encodes one frame of {@link #SAMPLES_PER_FRAME} PCM samples.
         *
         * @return the encoded packet, or {@code null} if the encoder
         *         legitimately buffered the input with no output
         */
        byte[] encode(short[] pcm) throws OpusException;

        /**
         * The MediaCodec implementation treats this as best effort and ignores failures.
         */
        void setBitrate(int bps);

        @Override
        void close();
    }

    interface Decoder extends Closeable {
        /**
         * Decodes one packet into {@link #SAMPLES_PER_FRAME} PCM samples.
         *
         * @return the packet's PCM, or {@code null} if the codec could not
         *         decode it (corrupt/unsupported); the caller treats this as
         *         a lost frame
         */
        short[] decode(byte[] packet);

        /**
         * Conceals one missing frame (PLC) when the codec supports it.
         *
         * @return the concealment PCM, or {@code null} to leave the gap to
         *         the caller's loss handling
         */
        short[] concealLoss();

        @Override
        void close();
    }
}
