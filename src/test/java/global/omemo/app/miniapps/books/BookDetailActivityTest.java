package global.omemo.app.miniapps.books;

import static global.omemo.app.miniapps.MiniAppTesting.activate;
import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.MiniAppTesting.token;
import static global.omemo.app.miniapps.MiniAppTesting.waitFor;
import static global.omemo.app.miniapps.books.BooksTesting.fillAndConfirm;
import static global.omemo.app.miniapps.books.BooksTesting.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    private PortalStub portal;
    private ActivityController<BookDetailActivity> controller;
    private String bookId;

    @Before
    public void setUp() throws Exception {
        portal = activatedPortal();
        bookId = BooksClient.createBook(context(), "Shop", "EUR", null).id;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    private BookDetailActivity open() throws Exception {
        controller = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(context(), BookDetailActivity.class).putExtra("book_id", bookId)).setup();
        final BookDetailActivity activity = controller.get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.book_summary)).length() > 0);
        return activity;
    }

    private static LinearLayout section(BookDetailActivity a, int id) {
        return a.findViewById(id);
    }

    private static String subtitle(LinearLayout section, int row) {
        return ((TextView) section.getChildAt(row).findViewById(R.id.row_subtitle)).getText().toString();
    }

    @Test
    public void ownerAddsAccountsAndInventoryItemsAndOpensAnItemsLedger() throws Exception {
        final BookDetailActivity activity = open();
        activity.findViewById(R.id.book_add_account).performClick();
        fillAndConfirm(R.id.account_name_input, "Cash");
        waitFor(() -> section(activity, R.id.book_accounts).getChildCount() == 1);
        assertEquals("ASSET · EUR 0", subtitle(section(activity, R.id.book_accounts), 0));

        activity.findViewById(R.id.book_add_item).performClick();
        fillAndConfirm(R.id.item_name_input, "Rice", R.id.item_sku_input, "R-1",
                R.id.item_cost_input, "2,50", R.id.item_qty_input, "10");
        final LinearLayout inventory = section(activity, R.id.book_inventory);
        waitFor(() -> inventory.getChildCount() == 1);
        assertEquals("10 on hand · R-1", subtitle(inventory, 0));
        assertEquals(0, new BigDecimal("25.00").compareTo(BooksClient.getBook(context(), bookId).inventoryTotalCost));

        inventory.getChildAt(0).performClick();
        final Intent ledger = shadowOf(activity).getNextStartedActivity();
        assertEquals(InventoryHistoryActivity.class.getName(), ledger.getComponent().getClassName());
        assertEquals("Rice", ledger.getStringExtra("item_name"));
    }

    @Test
    public void ownerAcceptsAGranteesPendingEntry() throws Exception {
        final String owner = token();
        final String cash = BooksClient.createAccount(context(), bookId, "Cash", "ASSET").id;
        BooksClient.grantShare(context(), bookId, "sam@example.org", "CONTINUING", false);
        final String sam = portal.issueDeviceToken();
        BooksEndpoints.bindJid(portal, sam, "sam@example.org");
        activate(portal, sam);
        BooksClient.submitEntry(context(), bookId, cash, "PAYMENT_RECEIVED", new BigDecimal("40"), "Sale", null);
        activate(portal, owner);

        final BookDetailActivity activity = open();
        final LinearLayout entries = section(activity, R.id.book_entries);
        assertEquals("Cash · PENDING", subtitle(entries, 0).substring(0, 14));
        entries.getChildAt(0).findViewById(R.id.row_accept).performClick();
        waitFor(() -> subtitle(entries, 0).startsWith("Cash · ACCEPTED"));
        assertEquals("ASSET · EUR 40", subtitle(section(activity, R.id.book_accounts), 0));
    }

    @Test
    public void ownerGrantsAndRevokesAShare() throws Exception {
        final BookDetailActivity activity = open();
        activity.findViewById(R.id.book_add_share).performClick();
        latestDialog().findViewById(R.id.share_mode_one_time).performClick();
        latestDialog().findViewById(R.id.share_hide_cost).performClick();
        fillAndConfirm(R.id.share_jid_input, "no-address");
        assertEquals("Enter an address like name@server",
                String.valueOf(((com.google.android.material.textfield.TextInputLayout)
                        latestDialog().findViewById(R.id.share_jid_layout)).getError()));
        fillAndConfirm(R.id.share_jid_input, "kim@example.org");
        final LinearLayout shares = section(activity, R.id.book_shares);
        waitFor(() -> shares.getChildCount() == 1);
        assertEquals("one-time · hide inventory cost", subtitle(shares, 0));

        shares.getChildAt(0).findViewById(R.id.row_reject).performClick();
        waitFor(() -> shares.getChildCount() == 0);
        assertEquals(0, BooksClient.getBook(context(), bookId).shares.size());
    }
}
