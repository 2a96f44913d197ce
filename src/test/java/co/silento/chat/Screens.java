package co.silento.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: starts the launcher the way the home screen does, and draws screens to PNG files. */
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
