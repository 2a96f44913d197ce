package eu.pelnemex.conversations.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.persistance.FileBackend;

import java.io.File;

/** Opens a chat's file in an app that shows its type. */
public final class ViewUtil {

    private ViewUtil() {}

    /** {@code uuid} is the message that carries the file. */
    public static void view(Context context, File file, String uuid, String mime) {
        final Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileBackend.getUriForFile(context, file), mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
