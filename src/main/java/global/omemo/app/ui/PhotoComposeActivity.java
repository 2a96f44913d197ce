/*
 * Shows a photo passed in the launching intent full-screen, with a caption field, and returns the
 * photo Uri plus an optional caption as the activity result. onCreate reads the Uri and, if it is
 * missing, shows a toast and finishes at once. Otherwise it wires the views and adds an insets
 * listener that moves the close button and bottom bar clear of the system bars. Send hands the Uri
 * and caption field to sendResult, close calls cancel, and both end the activity.
 */
package global.omemo.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

/**
 * Full-screen photo view with a caption field overlaying the bottom.
 *
 * Result intent carries back:
 *   EXTRA_PHOTO_URI — Uri (always set on RESULT_OK)
 *   EXTRA_CAPTION   — String (optional, absent when the caption is empty)
 */
public final class PhotoComposeActivity extends AppCompatActivity {

    /**
     * Read from the launching intent and written back into the result under the same key.
     */
    public static final String EXTRA_PHOTO_URI = "photo_uri";
    /**
     * Only put into the result when the caption is non-empty, so callers must treat a missing
     * extra as no caption.
     */
    public static final String EXTRA_CAPTION   = "caption";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the bottom bar with the
        // caption stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_photo_compose);

        // A null intent and a missing extra both give null and take the early exit below.
        Uri photoUri = getIntent() == null ? null : getIntent().getParcelableExtra(EXTRA_PHOTO_URI);
        if (photoUri == null) {
            Toast.makeText(this, "Photo unavailable — please retry", Toast.LENGTH_LONG).show();
            // No result is set on this path, so the caller receives the default RESULT_CANCELED.
            finish();
            return;
        }
        ImageView image = findViewById(R.id.photo_compose_image);
        image.setImageURI(photoUri);

        EditText caption = findViewById(R.id.photo_compose_caption);
        MaterialButton send = findViewById(R.id.photo_compose_send);
        View close = findViewById(R.id.photo_compose_close);

        // Apply system bar insets so the close button + caption don't overlap
        // the status bar / navigation bar
        View bottomBar = findViewById(R.id.photo_compose_bottom_bar);
        // Base values are captured once, outside the listener, so each insets pass adds to the
        // layout's original spacing. With a 16px base margin and a 24px status bar, every pass
        // sets 40px instead of growing to 64px on the next pass.
        int closeTopPad = ((ViewGroup.MarginLayoutParams) close.getLayoutParams()).topMargin;
        int bottomBarBasePad = bottomBar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.photo_compose_root), (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
            lp.topMargin = closeTopPad + topInset;
            close.setLayoutParams(lp);
            bottomBar.setPadding(bottomBar.getPaddingLeft(),
                    bottomBar.getPaddingTop(),
                    bottomBar.getPaddingRight(),
                    bottomBarBasePad + bottomInset);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });

        send.setOnClickListener(v -> sendResult(photoUri, caption));
        close.setOnClickListener(v -> cancel());

        // focus the caption field so the keyboard is ready
        caption.requestFocus();
    }

    private void sendResult(Uri photoUri, EditText captionInput) {
        Intent result = new Intent();
        // Only content Uris get the extra fields and the read grant, which lets the receiver open
        // the image; other schemes travel only in EXTRA_PHOTO_URI.
        if ("content".equals(photoUri.getScheme())) {
            result.setData(photoUri);
            result.setClipData(ClipData.newUri(getContentResolver(), "Secure image", photoUri));
            result.putExtra(Intent.EXTRA_STREAM, photoUri);
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        result.putExtra(EXTRA_PHOTO_URI, photoUri);
        CharSequence captionText = captionInput.getText();
        // isEmpty is true for null or zero length, so a caption of only spaces is still sent.
        if (!TextUtils.isEmpty(captionText)) {
            result.putExtra(EXTRA_CAPTION, captionText.toString());
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void cancel() {
        // The result carries no intent, so neither extra is returned.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
