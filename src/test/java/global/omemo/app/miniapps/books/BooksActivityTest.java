package global.omemo.app.miniapps.books;

import static global.omemo.app.miniapps.MiniAppTesting.activate;
import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.MiniAppTesting.token;
import static global.omemo.app.miniapps.MiniAppTesting.waitFor;
import static global.omemo.app.miniapps.books.BooksTesting.fillAndConfirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;
import co.silento.stubs.BooksEndpoints;
import co.silento.stubs.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    private PortalStub portal;
    private ActivityController<BooksActivity> controller;

    @Before
    public void setUp() throws Exception {
        portal = activatedPortal();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    private BooksActivity open() {
        controller = Robolectric.buildActivity(BooksActivity.class,
                new Intent(context(), BooksActivity.class)).setup();
        return controller.get();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsOwnedAndSharedBooks() throws Exception {
        final String me = token();
        BooksClient.createBook(context(), "Household", "EUR", null);
        final String friend = portal.issueDeviceToken();
        BooksEndpoints.bindJid(portal, friend, "ana@example.org");
        activate(portal, friend);
        final String shop = BooksClient.createBook(context(), "Shop", "USD", null).id;
        BooksEndpoints.bindJid(portal, me, "me@example.org");
        BooksClient.grantShare(context(), shop, "me@example.org", "ONE_TIME", false);
        activate(portal, me);

        final BooksActivity activity = open();
        final RecyclerView list = activity.findViewById(R.id.books_list);
        waitFor(() -> list.getChildCount() == 2);
        final String first = rowText(list, 0, R.id.book_title);
        final int shared = "Shop".equals(first) ? 0 : 1;
        assertEquals("Shared by ana@example.org (one-time)", rowText(list, shared, R.id.book_subtitle));
        assertEquals("Your book", rowText(list, 1 - shared, R.id.book_subtitle));
        assertEquals("EUR", rowText(list, 1 - shared, R.id.book_currency));

        list.getChildAt(shared).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shop, opened.getStringExtra("book_id"));
    }

    @Test
    public void createsABookAndOpensIt() throws Exception {
        final BooksActivity activity = open();
        waitFor(() -> activity.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.fab_new_book).performClick();
        fillAndConfirm(R.id.book_name_input, "Trip", R.id.book_currency_input, "");
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        final BooksClient.BookDetail book = BooksClient.getBook(context(), opened[0].getStringExtra("book_id"));
        assertEquals("Trip", book.name);
        assertEquals("USD", book.currency);
        assertEquals("OWNER", book.role);
    }

    @Test
    public void clientErrorStrings() throws Exception {
        assertNull(BooksClient.downloadSecureBackup(context()));
        final String book = BooksClient.createBook(context(), "Mine", "USD", null).id;
        final String other = portal.issueDeviceToken();
        activate(portal, other);
        assertFails(() -> BooksClient.getBook(context(), book), "http_404: book_not_found");
        portal.revokeDeviceToken(other);
        assertFails(() -> BooksClient.listBooks(context()), "http_401: unauthorized");
        new global.omemo.app.policy.PolicyManager(context()).clear();
        assertFails(() -> BooksClient.listBooks(context()), "not_activated");
    }

    private static void assertFails(Runnable call, String message) {
        try {
            call.run();
            fail("expected " + message);
        } catch (Exception e) {
            if (!(e instanceof IOException)) throw e;
            assertEquals(message, e.getMessage());
        }
    }

}
