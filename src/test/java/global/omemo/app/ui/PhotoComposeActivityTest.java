package global.omemo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;

import co.silento.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoComposeActivityTest {

    private static PhotoComposeActivity open(Uri photo) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoComposeActivity.class);
        if (photo != null) intent.putExtra(PhotoComposeActivity.EXTRA_PHOTO_URI, photo);
        return Robolectric.buildActivity(PhotoComposeActivity.class, intent).setup().get();
    }

    @Test
    public void sendReturnsThePhotoWithItsCaptionAndAContentGrant() {
        final Uri photo = Uri.parse("content://co.silento.chat.files/vault/1.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        final PhotoComposeActivity screen = open(photo);
        ((EditText) screen.findViewById(R.id.photo_compose_caption)).setText("the harbour");
        screen.findViewById(R.id.photo_compose_send).performClick();
        final ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        final Intent result = shadow.getResultIntent();
        assertEquals(photo, result.getParcelableExtra(PhotoComposeActivity.EXTRA_PHOTO_URI));
        assertEquals("the harbour", result.getStringExtra(PhotoComposeActivity.EXTRA_CAPTION));
        assertEquals(photo, result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anEmptyCaptionAndAFileUriSendNeitherCaptionNorGrant() {
        final PhotoComposeActivity screen = open(Uri.parse("file:///tmp/1.jpg"));
        screen.findViewById(R.id.photo_compose_send).performClick();
        final Intent result = shadowOf(screen).getResultIntent();
        assertFalse(result.hasExtra(PhotoComposeActivity.EXTRA_CAPTION));
        assertNull(result.getData());
    }

    @Test
    public void closeCancelsAndAMissingPhotoEndsTheScreen() {
        final PhotoComposeActivity screen = open(Uri.parse("file:///tmp/1.jpg"));
        screen.findViewById(R.id.photo_compose_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(open(null).isFinishing());
    }
}
