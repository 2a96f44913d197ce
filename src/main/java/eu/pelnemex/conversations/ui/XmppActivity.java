package eu.pelnemex.conversations.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: subclasses fill their views in {@link #onBackendConnected()} once the
 * backend is there and redraw in {@link #refreshUiReal()}.
 */
public abstract class XmppActivity extends AppCompatActivity {

    protected abstract void refreshUiReal();

    protected abstract void onBackendConnected();

    @Override
    protected void onStart() {
        super.onStart();
        onBackendConnected();
    }

    public void refreshUi() {
        refreshUiReal();
    }
}
