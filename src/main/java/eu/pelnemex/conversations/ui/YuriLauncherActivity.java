/*
 * Opens the URI in the launching intent by parsing it as a MiniUri and passing its XMPP form to
 * XmppUriLauncher, either directly or after transforming it. A missing URI finishes silently,
 * while a URI that fails to parse or has no XMPP form shows an invalid-address toast. Every path,
 * success or failure, ends by posting finish() to the main looper, so the activity never stays
 * open.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import de.gultsch.common.MiniUri;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.utils.XmppUriLauncher;

public class YuriLauncherActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MiniUri mini;
        MiniUri transformed;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri originalUri = intent == null ? null : intent.getData();
        if (originalUri == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting finish() rather than calling it defers it until after onCreate returns.
            handler.post(this::finish);
            return;
        }
        try {
            mini = MiniUri.tryInternalParse(originalUri.toString());
        } catch (IllegalArgumentException e) {
            Log.d(Config.LOGTAG, "could not parse mini uri", e);
            Toast.makeText(this, R.string.invalid_jid, Toast.LENGTH_LONG).show();
            Handler handler2 = new Handler(Looper.getMainLooper());
            handler2.post(this::finish);
            return;
        }
        if (mini instanceof MiniUri.Xmpp) {
            MiniUri.Xmpp xmpp = (MiniUri.Xmpp) mini;
            new XmppUriLauncher(this, false).launch(xmpp);
        } else if ((mini instanceof MiniUri.Transformable) && ((transformed = ((MiniUri.Transformable) mini).transform()) instanceof MiniUri.Xmpp)) {
            MiniUri.Xmpp xmpp2 = (MiniUri.Xmpp) transformed;
            new XmppUriLauncher(this, false).launch(xmpp2);
        } else {
            Log.d(Config.LOGTAG, "mini uri is of unknown type: " + mini.getClass().getSimpleName());
            Toast.makeText(this, R.string.invalid_jid, Toast.LENGTH_LONG).show();
            Handler handler3 = new Handler(Looper.getMainLooper());
            handler3.post(this::finish);
            return;
        }
        // Reached only after a launch succeeded.
        Handler handler4 = new Handler(Looper.getMainLooper());
        handler4.post(this::finish);
    }
}
