package global.omemo.app.miniapps.books;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.books.BooksTesting.fillAndConfirm;
import static global.omemo.app.miniapps.books.BooksTesting.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class InventoryHistoryActivityTest {

    @Test
    public void aSaleLowersStockAndOverdrawingIsRefused() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            final String book = BooksClient.createBook(context(), "Shop", "EUR", null).id;
            final String item = BooksClient.createInventoryItem(context(), book, "Rice", null,
                    new BigDecimal("2"), new BigDecimal("10")).id;
            final InventoryHistoryActivity activity = Robolectric.buildActivity(InventoryHistoryActivity.class,
                    new Intent(context(), InventoryHistoryActivity.class).putExtra("book_id", book)
                            .putExtra("item_id", item).putExtra("item_name", "Rice")).setup().get();
            final TextView quantity = activity.findViewById(R.id.history_quantity);
            await(() -> "10".equals(quantity.getText().toString()));
            assertEquals("Unit cost EUR 2.00 · total EUR 20.00",
                    ((TextView) activity.findViewById(R.id.history_cost)).getText().toString());

            activity.findViewById(R.id.fab_adjust).performClick();
            latestDialog().findViewById(R.id.adjust_reason_sale).performClick();
            fillAndConfirm(R.id.adjust_delta_input, "3", R.id.adjust_description_input, "Market");
            await(() -> "7".equals(quantity.getText().toString()));
            final RecyclerView ledger = activity.findViewById(R.id.history_list);
            await(() -> ledger.getChildCount() == 1);
            assertEquals("-3", ((TextView) ledger.getChildAt(0).findViewById(R.id.ledger_delta)).getText().toString());
            assertEquals("Sale", ((TextView) ledger.getChildAt(0).findViewById(R.id.ledger_reason)).getText().toString());

            activity.findViewById(R.id.fab_adjust).performClick();
            latestDialog().findViewById(R.id.adjust_reason_shrinkage).performClick();
            fillAndConfirm(R.id.adjust_delta_input, "8");
            final TextView banner = activity.findViewById(R.id.error_banner);
            await(() -> banner.length() > 0);
            assertEquals("Could not submit the change: http_409: insufficient_stock", banner.getText().toString());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void leavingWhileAnAdjustmentIsSavedClosesCleanly() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            final String book = BooksClient.createBook(context(), "Shop", "EUR", null).id;
            final String item = BooksClient.createInventoryItem(context(), book, "Rice", null,
                    new BigDecimal("2"), new BigDecimal("10")).id;
            final ActivityController<InventoryHistoryActivity> screen = Robolectric.buildActivity(InventoryHistoryActivity.class,
                    new Intent(context(), InventoryHistoryActivity.class).putExtra("book_id", book)
                            .putExtra("item_id", item)).setup();
            final TextView quantity = screen.get().findViewById(R.id.history_quantity);
            await(() -> "10".equals(quantity.getText().toString()));
            screen.get().findViewById(R.id.fab_adjust).performClick();
            await(() -> true);
            ((TextView) latestDialog().findViewById(R.id.adjust_delta_input)).setText("3");
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The user leaves once the adjustment is saved, before the screen has handled the answer.
            while (BooksClient.listAdjustments(context(), book, item).isEmpty()) Thread.sleep(10);
            Thread.sleep(100);
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            portal.stop();
        }
    }
}
