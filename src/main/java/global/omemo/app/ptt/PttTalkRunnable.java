package global.omemo.app.ptt;

/** Runnable handlers for PttTalkActivity; {@code id} selects the handler. No logic. */
public final class PttTalkRunnable implements Runnable {
	public final PttTalkActivity activity;
	public final int id;

	public PttTalkRunnable(PttTalkActivity activity, int id) {
		this.id = id;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Any id other than 0 or 1 runs showUnavailable, so a new id needs its own case.
		switch (id) {
			case 0: activity.selectStartChannel(); break;
			case 1: activity.showBusy(); break;
			default: activity.showUnavailable(); break;
		}
	}
}
