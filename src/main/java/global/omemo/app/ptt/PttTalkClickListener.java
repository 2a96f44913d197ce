package global.omemo.app.ptt;

import android.view.View;

/**
 * Shared click handler holder for PttTalkActivity and PttOverlayController; {@code id} selects the
 * handler. No logic here.
 */
public final class PttTalkClickListener implements View.OnClickListener {
	public final int id;
	public final Object target;

	/**
	 * target must be PttTalkActivity for ids 0 to 16 and PttOverlayController for any other id, or
	 * onClick throws ClassCastException.
	 */
	public PttTalkClickListener(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		// Ids are positional: renumbering a case rewires whichever views were given that id.
		switch (id) {
			case 0: ((PttTalkActivity) target).lambda$toggleNotesView$0(v); break;
			case 1: ((PttTalkActivity) target).lambda$onPttGranted$13(v); break;
			case 2: ((PttTalkActivity) target).lambda$onPttGranted$15(v); break;
			case 3: ((PttTalkActivity) target).lambda$onPttGranted$16(v); break;
			case 4: ((PttTalkActivity) target).lambda$onPttGranted$17(v); break;
			case 5: ((PttTalkActivity) target).lambda$onPttGranted$18(v); break;
			case 6: ((PttTalkActivity) target).lambda$onPttGranted$21(v); break;
			case 7: ((PttTalkActivity) target).lambda$showContactPicker$3(v); break;
			case 8: ((PttTalkActivity) target).lambda$refreshNotes$6(v); break;
			case 9: ((PttTalkActivity) target).lambda$submenuAutoAccept$22(v); break;
			case 10: ((PttTalkActivity) target).lambda$submenuAutoAccept$24(v); break;
			case 11: ((PttTalkActivity) target).lambda$submenuAutoDetach$7(v); break;
			case 12: ((PttTalkActivity) target).lambda$submenuAutoDetach$8(v); break;
			case 13: ((PttTalkActivity) target).lambda$armLogin$33(v); break;
			case 14: ((PttTalkActivity) target).lambda$onSecureRadioOff$35(v); break;
			case 15: ((PttTalkActivity) target).lambda$showChannelKeyDialog$39(v); break;
			case 16: ((PttTalkActivity) target).lambda$onPttGranted$30(v); break;
			default: ((PttOverlayController) target).lambda$finishAttach$0(v); break;
		}
	}
}
