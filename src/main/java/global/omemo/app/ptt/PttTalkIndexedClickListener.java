package global.omemo.app.ptt;

import android.view.View;

import global.omemo.app.miniapps.notes.NoteEditorActivity;

/**
 * Shared indexed-click handler holder; {@code id} selects the handler and {@code index} is the
 * clicked position.
 */
public final class PttTalkIndexedClickListener implements View.OnClickListener {
	public final Object target;
	public final int index;
	public final int id;

	/**
	 * target must match id: PttTalkActivity for 0, NoteEditorActivity otherwise, or onClick
	 * throws ClassCastException.
	 */
	public PttTalkIndexedClickListener(int index, int id, Object target) {
		this.id = id;
		this.target = target;
		this.index = index;
	}

	@Override
	public final void onClick(View v) {
		switch (id) {
			case 0: ((PttTalkActivity) target).onTransmitModeClick(index, v); break;
			// The emoji-picker header (id 1) went: nothing constructs it, and its targets are
			// private EmojiPickerHeaderAdapter fields.
			default: ((NoteEditorActivity) target).onTabClick(index, v); break;
		}
	}
}
