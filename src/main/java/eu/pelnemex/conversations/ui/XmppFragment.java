package eu.pelnemex.conversations.ui;

import androidx.fragment.app.Fragment;

/** A fragment of an {@link XmppActivity}, redrawn on every backend update. */
public abstract class XmppFragment extends Fragment {

    public XmppActivity requireXmppActivity() {
        return (XmppActivity) requireActivity();
    }

    /** Redraws from the backend; a no-op while the backend is not bound. */
    public abstract void refresh();
}
