package global.omemo.app.ptt;

import android.view.MotionEvent;
import android.view.View;

/** Touch handlers for PttTalkActivity and PttOverlayController; {@code id} selects the handler. No logic. */
public final class PttTalkTouchListener implements View.OnTouchListener {
	public final Object target;
	public final int id;

	/**
	 * target must be PttTalkActivity for id 0 and PttOverlayController for any other id; the
	 * handler's result says whether the touch was consumed.
	 */
	public PttTalkTouchListener(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		switch (id) {
			case 0: return ((PttTalkActivity) target).onTalkTouch(v, e);
			default: return ((PttOverlayController) target).onTalkTouch(v, e);
		}
	}
}
