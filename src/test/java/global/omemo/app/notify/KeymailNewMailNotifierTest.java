package global.omemo.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KeyMail's "new encrypted mail" wake-up: a contentless notice that opens the mail inbox, unless KeyMail itself is installed. */
@RunWith(RobolectricTestRunner.class)
public class KeymailNewMailNotifierTest {

    private static final int NOTIFICATION_ID = 0x4B4D;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void aNewMailPushShowsAContentlessNoticeThatOpensTheInbox() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        KeymailNewMailNotifier.handlePush(app, "{\"type\":\"keymail.new-mail\",\"subject\":\"secret plans\"}");

        final Notification notice = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        assertEquals("keymail_new_mail", notice.getChannelId());
        assertEquals("New KeyMail message", notice.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("Open KeyMail to refresh your encrypted inbox.", notice.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        final Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("co.misazo.app.MainActivity", open.getComponent().getClassName());
        assertEquals("global.omemo.keymail.OPEN_INBOX", open.getAction());
    }

    @Test
    public void itStaysSilentWithoutNotificationPermissionOrWhenKeyMailIsInstalled() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        KeymailNewMailNotifier.handlePush(app, "{}");
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        final PackageInfo keymail = new PackageInfo();
        keymail.packageName = "global.omemo.keymail";
        shadowOf(app.getPackageManager()).installPackage(keymail);
        KeymailNewMailNotifier.handlePush(app, "{}");
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
    }
}
