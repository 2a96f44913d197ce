package co.silento.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.ConversationsActivity;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the launcher the way the home screen does, opens and sends in a chat, and draws screens to PNG files. */
public final class Screens {

    private Screens() {}

    /** The activity that the manifest names for MAIN/LAUNCHER, created and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        final android.content.Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        final ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        final Class<? extends Activity> launcher =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, intent.setClassName(context, info.activityInfo.name));
        return controller.setup().get();
    }

    /** Opens the conversation through the hub, as a tap on its row does. */
    public static ConversationFragment openChat(Conversation conversation) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, conversation.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** Types {@code text} into the chat's input and sends it with the keyboard's send action. */
    public static void send(ConversationFragment fragment, String text) {
        fragment.binding.textinput.setText(text);
        fragment.binding.textinput.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** Draws the activity's window at phone size into {@code dir/name.png}. */
    public static File snapshot(Activity activity, File dir, String name) throws IOException {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        final File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
