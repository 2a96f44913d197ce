package eu.pelnemex.conversations.ui;

/** Work in progress: the chat core (issue 3) gives this screen its job. */
public class ShareWithActivity extends XmppActivity {

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {}
}
