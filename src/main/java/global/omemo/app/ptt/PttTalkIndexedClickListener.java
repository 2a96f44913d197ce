package global.omemo.app.ptt;

import android.view.View;

import androidx.emoji2.emojipicker.EmojiPickerHeaderAdapter;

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
		switch (id) {
			case 0: ((PttTalkActivity) target).lambda$submenuDuplicateUsb$19(index, v); break;
			case 1: {
				// Emoji picker header: report the click and move the selection highlight.
				EmojiPickerHeaderAdapter adapter = (EmojiPickerHeaderAdapter) target;
				adapter.onHeaderIconClicked.invoke(index);
				int selectedGroupIndex = adapter.selectedGroupIndex;
				// Clicking the already selected group redraws nothing; otherwise both old and new
				// rows are notified so the highlight moves.
				if (index != selectedGroupIndex) {
					adapter.notifyItemChanged(selectedGroupIndex);
					adapter.notifyItemChanged(index);
					adapter.selectedGroupIndex = index;
				}
				break;
			}
			default: ((NoteEditorActivity) target).lambda$bindToolbar$2(index, v); break;
		}
	}
}
