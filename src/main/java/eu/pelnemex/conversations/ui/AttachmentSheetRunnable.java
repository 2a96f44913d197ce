/*
 * Deferred action for one entry of an attachment bottom sheet. run maps the option index to a call
 * on the conversation fragment and then dismisses the sheet. Options 0 to 5 each start a file
 * attach with a fixed code, 6 opens the live tracker picker, and every other value opens the live
 * location duration picker.
 */
package eu.pelnemex.conversations.ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class AttachmentSheetRunnable implements Runnable {
    /**
     * Index of the chosen sheet entry; any value outside 0 to 6, including negative ones, falls to
     * the default branch.
     */
    public final int option;
    public final ConversationFragment fragment;
    public final BottomSheetDialog dialog;

    public AttachmentSheetRunnable(ConversationFragment conversationFragment, BottomSheetDialog bottomSheetDialog, int i) {
        this.option = i;
        this.fragment = conversationFragment;
        this.dialog = bottomSheetDialog;
    }

    @Override
    public final void run() {
        int i = this.option;
        BottomSheetDialog bottomSheetDialog = this.dialog;
        ConversationFragment conversationFragment = this.fragment;
        switch (i) {
            case 0:
                // Each case passes its own fixed code to attachFile with true as the second
                // argument, and dismisses the dialog only after the fragment call returns.
                conversationFragment.attachFile(769, true);
                bottomSheetDialog.dismiss();
                return;
            case 1:
                conversationFragment.attachFile(770, true);
                bottomSheetDialog.dismiss();
                return;
            case 2:
                conversationFragment.attachFile(773, true);
                bottomSheetDialog.dismiss();
                return;
            case 3:
                conversationFragment.attachFile(771, true);
                bottomSheetDialog.dismiss();
                return;
            case 4:
                conversationFragment.attachFile(772, true);
                bottomSheetDialog.dismiss();
                return;
            case 5:
                conversationFragment.attachFile(775, true);
                bottomSheetDialog.dismiss();
                return;
            case 6:
                conversationFragment.showLiveTrackerPicker();
                bottomSheetDialog.dismiss();
                return;
            default:
                conversationFragment.showLiveLocationDurationPicker();
                bottomSheetDialog.dismiss();
                return;
        }
    }
}
