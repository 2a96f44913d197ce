/*
 * Holds tone timing constants and the rule for playing the remote-end cue.
 */
package global.omemo.app.ptt;

final class PttTonePolicy {
	private PttTonePolicy() { }

	static final long BUSY_FOCUS_HOLD_MS = 260L;
	static final long TALK_PERMIT_DELAY_MS = 180L;
	static final long REMOTE_END_FOCUS_HOLD_MS = 160L;

	/**
	 * True only when sound is on, the compat path holds focus and some focus time remains.
	 */
	public static boolean shouldPlayRemoteEnd(boolean soundEnabled, boolean compatOwnsFocus,
	                                   long remainingFocusMs) {
		return soundEnabled && compatOwnsFocus
				&& remainingFocusMs > 0L;
	}
}
