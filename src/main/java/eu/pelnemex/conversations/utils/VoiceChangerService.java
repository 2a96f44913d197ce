/*
 * Changes the voice in an audio file by decoding it to mono 16-bit PCM, running the samples
 * through VoiceChangerEffects, and encoding the result into a new file beside the input. transform
 * drives the whole path: decodeToPcm pulls the first audio track through MediaExtractor and a
 * MediaCodec decoder into one in-memory short array, and encodeFromPcm feeds that array to a
 * MediaCodec encoder whose output MediaMuxer writes. The decoded mime type travels inside
 * DecodedAudio and picks the output codec and container, so only Opus and AAC inputs can produce
 * output. Each codec, extractor and muxer is created and released inside the one method that uses
 * it, and no state is shared between calls.
 */
package eu.pelnemex.conversations.utils;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Voice-changer service that recodes an audio file to apply a {@link
 * VoiceChangerMode} via {@link VoiceChangerEffects}. Decodes via the platform
 * {@link android.media.MediaCodec}, applies the effect on raw PCM, and
 * re-encodes in the input codec family (OGG/Opus → Opus; AAC/M4A → AAC).
 */
public final class VoiceChangerService {

    /**
     * Log tag for every message in this class, built on the app-wide tag from Config.
     */
    public static final String TAG = Config.LOGTAG + "/voice-changer";

    private VoiceChangerService() {
        // no instances
    }

    /** Decoded audio payload: mono PCM samples at the decoded sample rate. */
    public static class DecodedAudio {
        /**
         * Holds the whole track as one array; after the channel mix in decodeToPcm there is one
         * sample per frame.
         */
        public final short[] samples;
        /**
         * Rate in Hz from the decoder's output format when it reports one, else from the track
         * format; encodeFromPcm reuses it for the encoder and for timestamps.
         */
        public final int sampleRate;
        /**
         * Mime type of the source track, which encodeFromPcm maps to the output codec and
         * container.
         */
        public final String mime;

        public DecodedAudio(short[] samples, int sampleRate, String mime) {
            this.samples = samples;
            this.sampleRate = sampleRate;
            this.mime = mime;
        }
    }

    /**
     * Gate the transformation behind the current mode. Returns the input file
     * itself when the mode is {@link VoiceChangerMode#OFF}, otherwise returns
     * a transformed sibling file (or null on failure).
     */
    public static File transform(final File input, final VoiceChangerMode mode) {
        // OFF hands back the same File object before any checks, so even a null input comes back
        // unchanged here.
        if (mode == VoiceChangerMode.OFF) {
            return input;
        }
        if (input == null || !input.exists() || input.length() == 0) {
            Log.w(TAG, "transform: input missing or empty");
            return null;
        }
        try {
            final long length = input.length();
            DecodedAudio decoded = decodeToPcm(input);
            if (decoded == null) {
                Log.w(TAG, "transform: decode failed for input=" + input.getName() + " (" + length + " bytes)");
                return null;
            }
            short[] out = VoiceChangerEffects.apply(decoded.samples, mode);
            // This is a reference comparison: when the effects return the very array they
            // received, null is returned, the same result a failure gives.
            if (out == decoded.samples) {
                // no effect applied
                return null;
            }
            // The output name inserts _vc before the last dot, so voice.m4a becomes voice_vc.m4a,
            // a.b.ogg becomes a.b_vc.ogg, and clip with no dot becomes clip_vc.
            final String name = input.getName();
            final int dot = name.lastIndexOf('.');
            final String base = dot < 0 ? name : name.substring(0, dot);
            final String ext = dot < 0 ? "" : name.substring(dot);
            final File output = new File(input.getParentFile(), base + "_vc" + ext);
            if (encodeFromPcm(out, decoded, output)) {
                return output;
            } else {
                // The muxer may have created the file before encoding failed, so a partial file is
                // removed rather than left beside the input.
                if (output.exists()) {
                    output.delete();
                }
                return null;
            }
        } catch (Throwable t) {
            // Throwable also catches errors such as OutOfMemoryError, which buffering a long
            // recording as PCM can raise; every such case ends in null.
            Log.e(TAG, "transform: unhandled error", t);
            return null;
        }
    }

    /**
     * Decode the first audio track in the file to mono 16-bit PCM.
     * Returns null on any unrecoverable error.
     */
    public static DecodedAudio decodeToPcm(final File input) {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(input.getAbsolutePath());

            int trackIndex = -1;
            MediaFormat format = null;
            // Only the first track whose mime starts with audio/ is used; any later audio tracks
            // are ignored.
            for (int i = 0; i < extractor.getTrackCount(); ++i) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    format = f;
                    break;
                }
            }
            if (trackIndex < 0 || format == null) {
                Log.w(TAG, "decode: no audio track");
                return null;
            }
            // The extractor returns samples only from selected tracks, so this must precede the
            // read loop.
            extractor.selectTrack(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // the decoder may report a different rate / channel count once it starts
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Feeding and draining share one loop with 10 ms timeouts, so a full input queue never
            // blocks draining; the loop ends only when an output buffer carries the end-of-stream
            // flag.
            while (!outputDone) {
                if (!inputDone) {
                    int inIdx = decoder.dequeueInputBuffer(10_000L);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = decoder.getInputBuffer(inIdx);
                        // readSampleData returns a negative size once the track is exhausted; a
                        // missing input buffer is treated the same way, and both send end of
                        // stream.
                        int sampleSize = inBuf == null ? -1 : extractor.readSampleData(inBuf, 0);
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample's timestamp is passed through unchanged, and advance
                            // moves to the next sample only after the current one is queued.
                            long pts = extractor.getSampleTime();
                            decoder.queueInputBuffer(inIdx, 0, sampleSize, pts, 0);
                            extractor.advance();
                        }
                    }
                }
                int outIdx = decoder.dequeueOutputBuffer(info, 10_000L);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The reported values replace the track values and are what the channel mix
                    // and DecodedAudio use.
                    MediaFormat outFormat = decoder.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    Log.d(TAG, "decode: output format changed → " + sampleRate + "Hz × " + channelCount + "ch" +
                            " (was bitstream " + format.getInteger(MediaFormat.KEY_SAMPLE_RATE) +
                            "Hz × " + format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + "ch)");
                } else if (outIdx >= 0) {
                    if (info.size > 0) {
                        ByteBuffer outBuf = decoder.getOutputBuffer(outIdx);
                        if (outBuf != null) {
                            // Only the valid region from info.offset for info.size bytes is
                            // copied, since the codec may place data at a nonzero offset.
                            byte[] tmp = new byte[info.size];
                            outBuf.position(info.offset);
                            outBuf.get(tmp, 0, info.size);
                            pcm.write(tmp);
                        }
                    }
                    // Every dequeued output buffer is handed back, empty ones included, so the
                    // decoder does not run out of buffers.
                    decoder.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }

            // To avoid per-sample ByteBuffer indexing overhead,
            // wrap the byte buffer as a ShortBuffer and get(short[]) in one
            // call, then mono-mix the result.
            ByteBuffer rawBuf = ByteBuffer.wrap(pcm.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Decoded bytes are read as little-endian 16-bit samples; an odd trailing byte forms
            // no short and is dropped.
            java.nio.ShortBuffer sb = rawBuf.asShortBuffer();
            short[] mono;
            if (channelCount > 1) {
                // Integer division drops an incomplete final frame: 7 shorts of stereo give 3
                // frames and the last short is ignored.
                int nFrames = sb.remaining() / channelCount;
                mono = new short[nFrames];
                // Mix N interleaved channels into mono via per-frame average.
                for (int i = 0; i < nFrames; ++i) {
                    // The sum is kept in an int so adding channels cannot overflow a short: stereo
                    // 30000 and 30000 sum to 60000 and average 30000; division truncates toward
                    // zero, so -3 over two channels gives -1.
                    int acc = 0;
                    for (int ch = 0; ch < channelCount; ++ch) {
                        acc += sb.get();
                    }
                    mono[i] = (short) (acc / channelCount);
                }
            } else {
                // Mono input needs no mixing and is copied in one bulk get.
                mono = new short[sb.remaining()];
                sb.get(mono);
            }
            return new DecodedAudio(mono, sampleRate, mime);
        } catch (Exception e) {
            Log.e(TAG, "decode: failed", e);
            return null;
        } finally {
            // Cleanup runs on every path; stop and release are guarded separately because stop
            // throws on a codec that never started, and release must still run.
            if (decoder != null) {
                try { decoder.stop(); } catch (Exception ignored) {}
                try { decoder.release(); } catch (Exception ignored) {}
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Encode mono 16-bit PCM into the target file using the codec implied
     * by the input mime type:
     * <ul>
     *   <li><code>audio/opus</code> — re-encode to Opus via
     *       {@link MediaCodec} and mux to an OGG container.</li>
     *   <li><code>audio/mp4a-latm</code> / <code>audio/aac</code> —
     *       re-encode to AAC and mux to MPEG-4.</li>
     * </ul>
     * Returns false if the input mime is unsupported or the encode/mux fails.
     */
    public static boolean encodeFromPcm(final short[] pcm, final DecodedAudio decoded, final File output) {
        final String inputMime = decoded.mime;
        final int sampleRate = decoded.sampleRate;

        final String encMime;
        final int muxFormat;
        // MIMETYPE_AUDIO_AAC is audio/mp4a-latm and the literal audio/aac is accepted too; any
        // other mime returns false before an output file exists.
        if (MediaFormat.MIMETYPE_AUDIO_OPUS.equals(inputMime)) {
            encMime = MediaFormat.MIMETYPE_AUDIO_OPUS;
            muxFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG;
        } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(inputMime) || "audio/aac".equals(inputMime)) {
            encMime = MediaFormat.MIMETYPE_AUDIO_AAC;
            muxFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        } else {
            Log.w(TAG, "encode: unsupported input mime " + inputMime + " — skipping transform");
            return false;
        }

        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            // Output is always one channel at the decoded rate, matching the mono array from
            // decodeToPcm.
            MediaFormat encFmt = MediaFormat.createAudioFormat(encMime, sampleRate, 1);
            // AAC is encoded at 64 kbit/s and Opus at 32 kbit/s.
            int bitRate = MediaFormat.MIMETYPE_AUDIO_AAC.equals(encMime) ? 64_000 : 32_000;
            encFmt.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(encMime)) {
                encFmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            encFmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            encoder = MediaCodec.createEncoderByType(encMime);
            // A configure/start failure is logged separately and returns cleanly.
            try {
                encoder.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            } catch (Exception codecError) {
                Log.e(TAG, "encode: configure/start failed (mime=" + encMime +
                        " rate=" + sampleRate + " br=" + bitRate + ")", codecError);
                return false;
            }

            // Creating the muxer creates the output file, so a failure from here on leaves a file
            // that transform deletes.
            muxer = new MediaMuxer(output.getAbsolutePath(), muxFormat);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int trackId = -1;
            // pcmOffset counts samples already queued, and presentationTimeUs is the timestamp of
            // the next chunk in microseconds.
            int pcmOffset = 0;
            long presentationTimeUs = 0L;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIdx = encoder.dequeueInputBuffer(10_000L);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = encoder.getInputBuffer(inIdx);
                        if (inBuf == null) {
                            // guard against a missing input buffer by ending the stream
                            encoder.queueInputBuffer(inIdx, 0, 0, presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // clear resets the position to zero, so the short view below starts at
                            // the buffer's beginning, matching offset 0 in queueInputBuffer.
                            inBuf.clear();
                            // Two bytes per sample: an 8192-byte buffer holds 4096 samples.
                            int maxSamples = inBuf.capacity() / 2;
                            int remaining = pcm.length - pcmOffset;
                            // An empty pcm array reaches this branch on the first buffer, so the
                            // encoder gets end of stream at once.
                            if (remaining <= 0) {
                                encoder.queueInputBuffer(inIdx, 0, 0, presentationTimeUs,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                int n = Math.min(maxSamples, remaining);
                                ShortBuffer sb = inBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                                sb.put(pcm, pcmOffset, n);
                                pcmOffset += n;
                                // Size is in bytes, hence n * 2; the next timestamp then advances
                                // by n samples at sampleRate, so 4096 samples at 48000 Hz add
                                // 85333 µs after integer division.
                                encoder.queueInputBuffer(inIdx, 0, n * 2, presentationTimeUs, 0);
                                // presentation time advances per frame count so AAC sees a clock
                                presentationTimeUs += (n * 1_000_000L) / sampleRate;
                            }
                        }
                    }
                }
                int outIdx = encoder.dequeueOutputBuffer(info, 10_000L);
                // The encoder reports its output format before its first data; only then can the
                // track be added and the muxer started, and a second report ends the encode
                // through the catch below.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new IllegalStateException("format changed twice");
                    }
                    trackId = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                    if (outBuf != null && info.size > 0) {
                        // Data that arrives before the muxer has started is released without being
                        // written.
                        if (muxerStarted) {
                            // Position and limit confine the write to this buffer's encoded bytes.
                            outBuf.position(info.offset);
                            outBuf.limit(info.offset + info.size);
                            muxer.writeSampleData(trackId, outBuf, info);
                        }
                    }
                    encoder.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // If the stream ended without a format report, nothing was muxed and the file holds no
            // track.
            if (!muxerStarted) {
                Log.w(TAG, "encode: encoder produced no output (muxer never started)");
                return false;
            }
            muxer.stop();
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false;
            return true;
        } catch (Exception e) {
            // Top-level catch-all covers encoder creation, muxer creation,
            // track wiring, and the dequeue/write loop.
            Log.e(TAG, "encode: failed", e);
            return false;
        } finally {
            // Cleanup runs on every path, including the early return after a configure failure;
            // each stop and release is guarded on its own so one failure cannot skip the rest.
            if (encoder != null) {
                try { encoder.stop(); } catch (Exception ignored) {}
                try { encoder.release(); } catch (Exception ignored) {}
            }
            if (muxer != null) {
                try { if (muxerStarted) muxer.stop(); } catch (Exception ignored) {}
                try { muxer.release(); } catch (Exception ignored) {}
            }
        }
    }
}
