/*
 * Runs a background thread that reads 20 ms frames of 16 kHz mono PCM from the microphone,
 * computes each frame's RMS and posts the listener's onSpeechOnset to the main thread once loud
 * frames add up to 180 ms with no quiet frame between. start and stop are synchronized, and start
 * refuses while running is set. After onset or a read error the loop clears running itself, so
 * start must be called again to listen again.
 */
package global.omemo.app.ptt;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;

/**
 * PTT VOX, voice-activated transmit. Monitors the mic and fires {@link Listener#onSpeechOnset()}
 * once sustained speech crosses the RMS gate.
 */
final class PttVoxMonitor {
	private static final int FRAME_MS = 20;
	private static final long ATTACK_MS = 180; // sustained speech before firing
	private static final float OPEN_RMS = 0.06f; // normalized 0..1 gate

	public interface Listener {
		void onSpeechOnset();
	}

	private final int sampleRate = 16000;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean running;
	private Thread thread;
	private Listener listener;

	public boolean isRunning() {
		return running;
	}

	public synchronized void start(Listener l) {
		if (running) {
			return;
		}
		listener = l;
		running = true;
		thread = new Thread(this::loop, "ptt-vox");
		thread.start();
	}

	public synchronized void stop() {
		// The loop sees the cleared flag or the interrupt at its next check, after the current
		// read returns.
		running = false;
		final Thread t = thread;
		if (t != null) {
			t.interrupt();
			thread = null;
		}
		listener = null;
	}

	private void loop() {
		// 16000 * 20 / 1000 gives 320 samples per frame.
		final int frameSamples = Math.max(1, sampleRate * FRAME_MS / 1000);
		final int minBuf =
				AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec = null;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBuf, frameSamples * 8));
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.w(Config.LOGTAG, "ptt: vox mic init failed");
				return;
			}
			rec.startRecording();
			final short[] buf = new short[frameSamples];
			long aboveMs = 0;
			while (running && !Thread.currentThread().isInterrupted()) {
				final int n = rec.read(buf, 0, frameSamples);
				// Reads returning zero are skipped without resetting the loud-time count; an
				// error code ends the loop and lets a later start open the mic again.
				if (n < 0) {
					Log.w(Config.LOGTAG, "ptt: vox mic read failed " + n);
					running = false;
					break;
				}
				if (n <= 0) {
					continue;
				}
				if (rms(buf, n) >= OPEN_RMS) {
					// A full 320-sample frame adds 320 * 1000 / 16000 = 20 ms, so nine loud frames
					// in a row reach 180 ms.
					aboveMs += (n * 1000L) / sampleRate;
					if (aboveMs >= ATTACK_MS) {
						fireOnset();
						return;
					}
				} else {
					// Any quiet frame restarts the count from zero.
					aboveMs = 0;
				}
			}
		} catch (IllegalStateException | SecurityException | IllegalArgumentException e) {
			Log.w(Config.LOGTAG, "ptt: vox loop failed", e);
		} finally {
			if (rec != null) {
				try {
					rec.stop();
				} catch (IllegalStateException ignored) {
				}
				rec.release();
			}
		}
	}

	private void fireOnset() {
		final Listener l = listener;
		// Clearing running lets a later start launch a new thread.
		running = false;
		if (l != null) {
			main.post(l::onSpeechOnset);
		}
	}

	private static float rms(short[] pcm, int n) {
		double sum = 0;
		for (int i = 0; i < n; i++) {
			// Scaling to the range -1..1 makes the 0.06 gate a fraction of full scale.
			final double s = pcm[i] / 32768.0;
			sum += s * s;
		}
		return (float) Math.sqrt(sum / n);
	}
}
