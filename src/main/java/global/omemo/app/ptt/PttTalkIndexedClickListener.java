package global.omemo.app.ptt;

import android.view.View;

/**
 * Shared indexed-click handler holder; {@code id} selects the handler and {@code index} is the
 * clicked position.
 */
public final class PttTalkIndexedClickListener implements View.OnClickListener {
	public final Object target;
	public final int index;
	public final int id;

	/**
	 * target must match id: PttTalkActivity for 0, EmojiPickerHeaderAdapter for 1,
	 * NoteEditorActivity otherwise, or onClick throws ClassCastException.
	 */
	public PttTalkIndexedClickListener(int index, int id, Object target) {
		this.id = id;
		this.target = target;
		this.index = index;
	}

	@Override
	public final void onClick(View v) {
		// The emoji-picker header (id 1) and note-editor toolbar (other ids) branches went: nothing
		// constructs them, and their targets (private EmojiPickerHeaderAdapter fields, a missing
		// NoteEditorActivity handler) stand nowhere.
		((PttTalkActivity) target).lambda$submenuDuplicateUsb$19(index, v);
	}
}
