package global.omemo.app.ptt;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Local PTT call-progress cues: busy when PTT cannot start, permit when talk starts, and
 * remote-end when the other side stops.
 */
public final class PttTones {
	private final ToneGenerator tg;

	public PttTones() {
		ToneGenerator g;
		try {
			// Volume 80 of 100 on the music stream; if construction throws, tg stays null and
			// every cue returns false.
			g = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		} catch (RuntimeException e) {
			g = null; // tones are best-effort
		}
		this.tg = g;
	}

	/**
	 * Returns false when tones are unavailable or the generator throws, so false means no cue was
	 * started.
	 */
	private synchronized boolean play(int toneType, int durationMs) {
		if (tg == null) {
			return false;
		}
		try {
			// Stopping first keeps only the newest cue sounding.
			tg.stopTone();
			return tg.startTone(toneType, durationMs);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** PTT cannot start. */
	public boolean busy() {
		return play(ToneGenerator.TONE_SUP_BUSY, 220);
	}

	/** Talk permitted. */
	public boolean permit() {
		return play(ToneGenerator.TONE_PROP_BEEP2, 140);
	}

	/** Remote floor ended. */
	public boolean remoteEnd() {
		return play(ToneGenerator.TONE_PROP_ACK, 120);
	}

	public synchronized void release() {
		if (tg == null) {
			return;
		}
		try {
			tg.release();
		} catch (RuntimeException ignored) {
		}
	}
}
