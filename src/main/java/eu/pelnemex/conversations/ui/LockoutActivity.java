package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

/**
 * Shown in a task of its own when the portal has locked this device out (token revoked, or the
 * account is not active); String extra {@code reason} says why.
 */
public class LockoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockout);
        final String reason = getIntent().getStringExtra("reason");
        ((TextView) findViewById(R.id.lockout_reason))
                .setText(reason == null ? getString(R.string.lockout_reason_unknown) : reason);
    }
}
