package global.omemo.app.miniapps.books;

import static global.omemo.app.miniapps.MiniAppTesting.activate;
import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.books.BooksTesting.fillAndConfirm;
import static global.omemo.app.miniapps.books.BooksTesting.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class SecureBackupTest {

    private static final char[] PASS = "correct horse battery".toCharArray();

    @Test
    public void roundTripAndItsRefusals() throws Exception {
        final byte[] plain = "{\"books\":[]}".getBytes(StandardCharsets.UTF_8);
        final byte[] blob = SecureBackup.encrypt(PASS, plain);
        assertEquals(44 + plain.length + 16, blob.length);
        assertArrayEquals(plain, SecureBackup.decrypt(PASS, blob));
        try {
            SecureBackup.decrypt("wrong passphrase!".toCharArray(), blob);
            fail("a wrong passphrase must not open the backup");
        } catch (AEADBadTagException expected) {
        }
        try {
            SecureBackup.encrypt("short".toCharArray(), plain);
            fail("a short passphrase must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            SecureBackup.decrypt(PASS, "not a backup at all".getBytes(StandardCharsets.UTF_8));
            fail("another file must be refused");
        } catch (IllegalStateException e) {
            assertEquals("not_a_books_backup", e.getMessage());
        }
    }

    private static void menu(BooksActivity activity, int item) {
        activity.findViewById(R.id.books_overflow_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void backupFromTheBooksMenuRestoresOnAnotherDevice() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            final String book = BooksClient.createBook(context(), "Shop", "EUR", "Corner shop").id;
            final String cash = BooksClient.createAccount(context(), book, "Cash", "ASSET").id;
            BooksClient.submitEntry(context(), book, cash, "EXPENSE", new BigDecimal("4.2"), "Bags", null);
            BooksClient.createInventoryItem(context(), book, "Rice", "R-1", new BigDecimal("2"), new BigDecimal("10"));

            BooksActivity activity = Robolectric.setupActivity(BooksActivity.class);
            menu(activity, R.id.books_secure_backup);
            fillAndConfirm(R.id.passphrase_input, "correct horse battery", R.id.passphrase_confirm_input, "correct horse battery");
            final Dialog done = BooksTesting.waitForNewDialog(ShadowDialog.getLatestDialog());
            final String message = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith("Backup saved on the portal and as omemo-books-"));
            assertNotNull(BooksClient.downloadSecureBackup(context()));
            final File file = new File(context().getExternalFilesDir(null), message.substring(message.indexOf("omemo-books-")));

            // A new device of the same person: no books yet; the backup file comes from the document picker.
            activate(portal, portal.issueDeviceToken());
            activity = Robolectric.setupActivity(BooksActivity.class);
            menu(activity, R.id.books_restore_backup);
            final ListView choices = latestDialog().getListView();
            choices.performItemClick(choices.getChildAt(1), 1, 1);
            final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            BooksTesting.waitForNewDialog(ShadowDialog.getLatestDialog()); // the file is read off the main thread
            fillAndConfirm(R.id.passphrase_input, "correct horse battery");
            final Dialog restored = BooksTesting.waitForNewDialog(ShadowDialog.getLatestDialog());
            assertEquals("Restored 1 book", ((TextView) restored.findViewById(android.R.id.message)).getText().toString());

            final BooksClient.BookSummary copy = BooksClient.listBooks(context()).get(0);
            final BooksClient.BookDetail detail = BooksClient.getBook(context(), copy.id);
            assertEquals("Corner shop", detail.description);
            assertEquals(0, new BigDecimal("-4.2").compareTo(detail.accounts.get(0).balance));
            assertEquals("Rice", detail.inventory.get(0).name);
        } finally {
            portal.stop();
        }
    }

    @Test
    public void restoringTheSameBackupAgainAddsNoSecondCopy() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            BooksClient.createBook(context(), "Shop", "EUR", null);
            final byte[] plain = SecureBackupDialogs.snapshot(context());
            activate(portal, portal.issueDeviceToken());
            assertEquals(1, SecureBackupDialogs.restore(context(), plain));
            assertEquals(0, SecureBackupDialogs.restore(context(), plain));
            assertEquals(1, BooksClient.listBooks(context()).size());
        } finally {
            portal.stop();
        }
    }
}
