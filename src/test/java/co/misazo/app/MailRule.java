package co.misazo.app;

import static co.misazo.app.MailScreenTest.activationCode;
import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The mail screen opened as the Apps tile opens it, with the steps the mail tests share. */
public final class MailRule extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Override
    protected void after() {
        if (controller != null) controller.pause().stop().destroy();
    }

    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
    }

    public void reopen() {
        controller.pause().stop().destroy();
        open();
    }

    /** Activates a new mailbox through the activation screen; returns its backup code. */
    public String activate(String localpart) throws Exception {
        final String code = activationCode(localpart);
        open();
        await(() -> find(activity.content, EditText.class) != null);
        find(activity.content, EditText.class).setText(code);
        text(activity.content, "Activate").performClick();
        await(() -> text(activity.content, "I saved it") != null);
        final String backup = MailLockTest.matching(activity.content, "[0-9A-Z]{5}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}");
        firstRun(activity);
        return backup;
    }

    /** From the backup code on: mail kept on the device and the server, the passphrase offer skipped, the inbox. */
    public static void firstRun(MainActivity activity) throws Exception {
        text(activity.content, "I saved it").performClick();
        text(activity.content, "Device and server").performClick();
        text(activity.content, "Not now").performClick();
        await(() -> text(activity.content, "No messages yet.") != null);
    }

    public void compose(String to, String subject, String body) {
        text(activity.content, "Compose").performClick();
        field(activity.content, "Add recipient").setText(to);
        text(activity.content, "Add").performClick();
        field(activity.content, "Subject").setText(subject);
        field(activity.content, "Message").setText(body);
    }

    public void send(String to, String subject, String body) throws Exception {
        compose(to, subject, body);
        text(activity.content, "Send").performClick();
        sent(activity);
    }

    /** Waits until the send is reported, then until the screen after it (shown 0.9 s later) is up. */
    public static void sent(MainActivity activity) throws Exception {
        await(() -> activity.status.getText().toString().startsWith("Encrypted message"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    /** The text field with this hint. */
    public static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final EditText found = field(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of a message list that shows this subject. */
    public View row(String subject) {
        return (View) text(activity.content, subject).getParent();
    }

    /** Clicks a text of the dialog on top. */
    public void dialogClick(String label) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView view = text(dialog.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no \"" + label + "\" in the dialog");
        view.performClick();
    }

    public String dialogText(String regex) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : MailLockTest.matching(dialog.getWindow().getDecorView(), regex);
    }
}
