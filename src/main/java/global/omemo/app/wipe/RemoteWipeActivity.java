package global.omemo.app.wipe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

/**
 * Wipes this device's app data on the user's typed confirmation, the same wipe that a portal
 * command runs (WipeManager).
 */
public class RemoteWipeActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, RemoteWipeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_wipe);
        final EditText input = findViewById(R.id.remote_wipe_input);
        findViewById(R.id.remote_wipe_confirm).setOnClickListener(v -> onConfirmClick(this, input, v));
        findViewById(R.id.remote_wipe_cancel).setOnClickListener(v -> handleClick(this, v));
    }

    public static void handleClick(RemoteWipeActivity activity, View view) {
        activity.finish();
    }

    public static void onConfirmClick(RemoteWipeActivity activity, EditText input, View view) {
        if (!activity.getString(R.string.remote_wipe_word).equals(input.getText().toString().trim())) {
            input.setError(activity.getString(R.string.remote_wipe_word_mismatch));
            return;
        }
        WipeManager.executeWipe(activity.getApplicationContext());
        activity.finishAffinity();
    }
}
