/*
 * Implements the Opus codec contract on top of Android's MediaCodec, with one MediaCodec per
 * encoder or decoder. Each codec is started in its constructor and released by its own close. The
 * encoder writes each 20 ms PCM frame as 16-bit samples, drains whatever packets the codec has
 * ready into a queue, and returns one queued packet per call, so output may lag input. The decoder
 * feeds one packet, reads at most one output buffer, and resamples the PCM to the engine's frame
 * length. Every codec wait is bounded, so a busy codec yields null rather than blocking.
 */
package global.omemo.app.ptt.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/** {@link OpusCodec} backed by the platform {@link MediaCodec} (native on API 29+). */
final class MediaCodecOpusCodec implements OpusCodec {

    /** A bounded wait for codec I/O, keeping every call terminating. */
    private static final long DEQUEUE_TIMEOUT_US = 4_000L;

    public MediaCodecOpusCodec() {
    }

    @Override
    public Encoder newEncoder() throws OpusException {
        return new MediaCodecEncoder(DEFAULT_BITRATE_BPS);
    }

    @Override
    public Decoder newDecoder() throws OpusException {
        return new MediaCodecDecoder();
    }

    /**
     * Holds no codec itself; each Encoder and Decoder owns its MediaCodec and must be closed by
     * the caller.
     */
    @Override
    public void close() {
        /* Stateless: the codec instances close themselves. */
    }

    public static final class MediaCodecEncoder implements Encoder {
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private long nextPresentationTimeUs;

        /** Encoded packets not yet returned by {@link #encode(short[])}. */
        private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

        private boolean sawCodecConfig;

        public MediaCodecEncoder(final int bitrateBps) throws OpusException {
            try {
                final MediaFormat format = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_OPUS,
                        SAMPLE_RATE_HZ,
                        CHANNELS);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                // One frame is 16000 × 20 / 1000 = 320 samples, so each input buffer needs 640
                // bytes.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * Short.BYTES);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (final IOException | IllegalStateException | IllegalArgumentException e) {
                throw new OpusException("opus encoder init failed", e);
            }
        }

        @Override
        public byte[] encode(final short[] frame) throws OpusException {
            // Any other length is rejected because queueInputBuffer below always declares exactly
            // 640 bytes.
            if (frame == null || frame.length != SAMPLES_PER_FRAME) {
                throw new OpusException("encode expects " + SAMPLES_PER_FRAME + " samples");
            }
            try {
                // If no input buffer frees up within 4 ms, the frame is not queued and the
                // timestamp does not advance, but any ready output is still drained.
                final int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputIndex >= 0) {
                    final ByteBuffer input = codec.getInputBuffer(inputIndex);
                    ((Buffer) input).clear();
                    // Each sample becomes two little-endian bytes, 640 bytes per frame.
                    input.order(ByteOrder.LITTLE_ENDIAN);
                    for (final short sample : frame) {
                        input.putShort(sample);
                    }
                    codec.queueInputBuffer(
                            inputIndex,
                            0,
                            SAMPLES_PER_FRAME * Short.BYTES,
                            nextPresentationTimeUs,
                            0);
                    // Timestamps advance 20,000 µs per queued frame, so the codec sees a steady 20
                    // ms cadence.
                    nextPresentationTimeUs += (long) FRAME_MS * 1000L;
                }
                drain();
            } catch (final IllegalStateException e) {
                throw new OpusException("opus encode failed", e);
            }
            // Returns the oldest undelivered packet, or null when the codec has produced none yet;
            // if one drain yields several packets, the extras wait for later calls.
            return pending.pollFirst();
        }

        @Override
        public void setBitrate(final int bitrateBps) {
            try {
                final Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrateBps);
                // Applied to the running codec; an IllegalStateException from a codec in the wrong
                // state leaves the previous bitrate in place.
                codec.setParameters(params);
            } catch (final IllegalStateException ignored) {
                /* best effort */
            }
        }

        private void drain() {
            while (true) {
                // Loops until dequeueOutputBuffer returns a negative code (no buffer within 4 ms,
                // or a format or buffer change notice), copying each audio packet out.
                final int outputIndex = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (outputIndex < 0) {
                    return;
                }
                final ByteBuffer output = codec.getOutputBuffer(outputIndex);
                // Codec-config buffers carry stream setup rather than audio, so they are never
                // queued as packets.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    sawCodecConfig = true;
                } else if (info.size > 0 && output != null) {
                    final byte[] packet = new byte[info.size];
                    ((Buffer) output).position(info.offset);
                    output.get(packet);
                    pending.addLast(packet);
                }
                codec.releaseOutputBuffer(outputIndex, false);
            }
        }

        @Override
        public void close() {
            try {
                // stop can throw if the codec already failed or stopped; release still runs in
                // finally so the codec is freed either way.
                codec.stop();
            } catch (final IllegalStateException ignored) {
            } finally {
                codec.release();
            }
        }
    }

    public static final class MediaCodecDecoder implements Decoder {
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private long nextPresentationTimeUs;

        public MediaCodecDecoder() throws OpusException {
            try {
                final MediaFormat format = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_OPUS,
                        SAMPLE_RATE_HZ,
                        CHANNELS);
                // The decoder is configured with an OpusHead for 16 kHz mono in csd-0, plus two
                // eight-byte buffers in csd-1 and csd-2.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[8]));
                format.setByteBuffer("csd-2", ByteBuffer.wrap(new byte[8]));
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (final IOException | IllegalStateException | IllegalArgumentException e) {
                throw new OpusException("opus decoder init failed", e);
            }
        }

        @Override
        public short[] decode(final byte[] packet) {
            // Null or empty packets return null, which the caller treats as a lost frame.
            if (packet == null || packet.length == 0) {
                return null;
            }
            try {
                final int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputIndex >= 0) {
                    final ByteBuffer input = codec.getInputBuffer(inputIndex);
                    ((Buffer) input).clear();
                    input.put(packet);
                    codec.queueInputBuffer(inputIndex, 0, packet.length, nextPresentationTimeUs, 0);
                    nextPresentationTimeUs += (long) FRAME_MS * 1000L;
                }
                // Only one output buffer is read per call; if none is ready within 4 ms, the call
                // returns null even though the packet was queued.
                final int outputIndex = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (outputIndex < 0) {
                    return null;
                }
                final ByteBuffer output = codec.getOutputBuffer(outputIndex);
                // info.size is in bytes, so every two bytes make one sample.
                final short[] frame = new short[info.size / Short.BYTES];
                ((Buffer) output).position(info.offset);
                output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
                codec.releaseOutputBuffer(outputIndex, false);
                return normalizeToEngineRate(frame);
            } catch (final IllegalStateException | IllegalArgumentException e) {
                // Codec failures also come back as null, the lost-frame signal.
                return null;
            }
        }

        @Override
        public short[] concealLoss() {
            /* MediaCodec has no built-in PLC hook: emit one frame of silence. */
            return new short[SAMPLES_PER_FRAME];
        }

        @Override
        public void close() {
            try {
                codec.stop();
            } catch (final IllegalStateException ignored) {
            } finally {
                codec.release();
            }
        }

        /**
         * Maps decoded PCM onto exactly {@link #SAMPLES_PER_FRAME} samples by
         * nearest-sample picking; {@code null} when nothing was decoded.
         */
        private static short[] normalizeToEngineRate(final short[] decoded) {
            if (decoded == null || decoded.length == 0) {
                return null;
            }
            // Output already at 320 samples is returned as is, without copying.
            if (decoded.length == SAMPLES_PER_FRAME) {
                return decoded;
            }
            final short[] out = new short[SAMPLES_PER_FRAME];
            for (int i = 0; i < SAMPLES_PER_FRAME; i += 1) {
                // Picks sample floor(i × length / 320), so for 960 decoded samples out[i] =
                // decoded[3i]; computing the product in long avoids int overflow.
                out[i] = decoded[(int) ((long) i * decoded.length / SAMPLES_PER_FRAME)];
            }
            return out;
        }

        /** A minimal OpusHead at 16 kHz mono. */
        private static byte[] opusHead() {
            // 19 bytes, little-endian: 8-byte magic, version 1, channel count, 2-byte pre-skip 0,
            // 4-byte input sample rate, 2-byte output gain 0 and mapping family 0.
            final ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put(new byte[] {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'});
            head.put((byte) 1);
            head.put((byte) CHANNELS);
            head.putShort((short) 0);
            head.putInt(SAMPLE_RATE_HZ);
            head.putShort((short) 0);
            head.put((byte) 0);
            return head.array();
        }
    }
}
