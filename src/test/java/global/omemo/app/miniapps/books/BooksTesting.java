package global.omemo.app.miniapps.books;

import static global.omemo.app.miniapps.MiniAppTesting.waitFor;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** Dialog steps the books tests share. */
final class BooksTesting {

    private BooksTesting() {}

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's fields (id, text, id, text, ...) and presses its positive button. */
    static void fillAndConfirm(Object... idsAndTexts) throws InterruptedException {
        // The dialogs put their own positive-button listener in place once shown (a posted message).
        waitFor(() -> true);
        final AlertDialog dialog = latestDialog();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Waits until a dialog other than {@code before} is showing, and returns it. */
    static Dialog waitForNewDialog(Dialog before) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
