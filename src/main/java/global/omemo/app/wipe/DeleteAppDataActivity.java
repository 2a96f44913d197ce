package global.omemo.app.wipe;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Confirmation flow for deleting all app data: a Material dialog with a
 * destructive Delete button and a Cancel button. Confirming calls
 * {@link WipeManager#executeWipe}; cancel finishes the activity without
 * side effects.
 */
public class DeleteAppDataActivity extends AppCompatActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setIcon(R.drawable.ic_warning_24dp);
            builder.setTitle(R.string.delete_app_data_title);
            builder.setMessage(R.string.delete_app_data_message);
            // Only Cancel finishes the activity. After Delete, the wipe either has Android clear
            // the app's data or kills the process.
            builder.setNegativeButton(R.string.cancel, (d, w) -> finish());
            builder.setPositiveButton(R.string.delete_app_data_confirm_button,
                    (d, w) -> WipeManager.executeWipe(getApplicationContext()));
            // Dismissing the dialog is the same as Cancel.
            builder.setOnCancelListener(d -> finish());
            AlertDialog dialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so the Delete button is
            // recolored in the show listener. Before that, getButton can return null.
            dialog.setOnShowListener(d -> {
                TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setTextColor(0xFFD32F2F);
                }
            });
            dialog.show();
        }
}
