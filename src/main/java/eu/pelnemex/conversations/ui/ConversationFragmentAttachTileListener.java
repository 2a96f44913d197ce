package eu.pelnemex.conversations.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A tile of the attach sheet: runs its option (see {@link AttachmentSheetRunnable}) and closes the sheet. */
public final class ConversationFragmentAttachTileListener implements View.OnClickListener {
    public final ConversationFragment fragment;
    public final BottomSheetDialog dialog;
    public final int option;

    public ConversationFragmentAttachTileListener(ConversationFragment fragment, BottomSheetDialog dialog, int option) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.option = option;
    }

    @Override
    public void onClick(View view) {
        new AttachmentSheetRunnable(fragment, dialog, option).run();
    }
}
