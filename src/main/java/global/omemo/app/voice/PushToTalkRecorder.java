package global.omemo.app.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.persistance.FileBackend;

import java.io.File;

/**
 * Push-to-talk voice recorder. Wraps MediaRecorder with HE-AAC in an
 * MPEG-4 container at 24 kHz, 28 kbps.
 *
 * <p>Use: {@link #start(Context)} when the button is pressed, then
 * {@link #stop()} on release, which returns the recorded file on success.
 */
public final class PushToTalkRecorder {

    /**
     * A non-null recorder is the only "recording" state. It is assigned only after prepare() and
     * start() both succeed.
     */
    private MediaRecorder recorder;

    private File outputFile;

    private long startedAtMillis;

    /** True between a successful {@link #start} and the next {@link #stop}. */
    public boolean isRecording() {
        return recorder != null;
    }

    /** Wall-clock milliseconds since the last successful {@link #start}. */
    public long elapsedMillis() {
        if (recorder == null) {
            return 0;
        }
        return System.currentTimeMillis() - startedAtMillis;
    }

    /**
     * Begin recording a fresh clip. Returns true on success.
     *
     * <p>On API 30 and later the recording is marked privacy sensitive.
     */
    public boolean start(Context context) {
        // A second start while recording is refused, so the running recorder is never replaced and
        // left without a release.
        if (recorder != null) {
            return false;
        }
        MediaRecorder r = new MediaRecorder();
        try {
            // MediaRecorder requires this order: audio source, output format, encoder and rates,
            // output file, then prepare(). Setting the source can throw, for example when the
            // microphone cannot be opened.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (RuntimeException e) {
            Log.e(Config.LOGTAG, "ptt: could not set audio source", e);
            try {
                r.release();
            } catch (Exception ignored) {
                // already torn down
            }
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            r.setPrivacySensitive(true);
        }
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        r.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        // At 28 kbps, audio comes to 28000 / 8 = 3500 bytes per second. A 10 s clip is therefore
        // about 35 KB before container overhead.
        r.setAudioSamplingRate(24_000);
        r.setAudioEncodingBitRate(28_000);
        outputFile = new FileBackend.Cache(context).recording();
        // The OutputFile directory may not exist on first run.
        File parent = outputFile.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        r.setOutputFile(outputFile.getAbsolutePath());
        try {
            r.prepare();
            r.start();
        } catch (Exception e) {
            Log.e(Config.LOGTAG, "ptt: prepare/start failed", e);
            try {
                r.release();
            } catch (Exception ignored) {
                // already torn down
            }
            // Failure leaves both fields empty, so isRecording() stays false and the next start()
            // is allowed.
            outputFile = null;
            return false;
        }
        recorder = r;
        startedAtMillis = System.currentTimeMillis();
        return true;
    }

    /**
     * Stop the recording and return the file. Returns null if no
     * recording was active or the recording was too short to keep.
     */
    public File stop() {
        if (recorder == null) {
            return null;
        }
        // The file is captured here because the finally block clears the field.
        File result = outputFile;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() can throw if the user released the button before any
            // audio was captured. Treat as cancelled.
            Log.d(Config.LOGTAG, "ptt: stop() failed (recording too short)", e);
            if (result != null) {
                //noinspection ResultOfMethodCallIgnored
                result.delete();
                result = null;
            }
        } finally {
            // Release happens whether stop() succeeded or threw. The fields are reset so a new
            // start() can begin.
            try {
                recorder.release();
            } catch (Exception ignored) {
                // already released
            }
            recorder = null;
            outputFile = null;
        }
        return result;
    }

    /** Cancel an in-flight recording and discard any partial file. */
    public void cancel() {
        // If stop() failed, it has already deleted the file and returned null. If nothing was
        // recording, this does nothing.
        File produced = stop();
        if (produced != null) {
            //noinspection ResultOfMethodCallIgnored
            produced.delete();
        }
    }
}
