package global.omemo.app.miniapps.books;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class AddEntryActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private String bookId;

    @Before
    public void setUp() throws Exception {
        bookId = BooksClient.createBook(context(), "Shop", "EUR", null).id;
        BooksClient.createAccount(context(), bookId, "Cash", "ASSET");
    }

    private AddEntryActivity open() throws Exception {
        final AddEntryActivity activity = Robolectric.buildActivity(AddEntryActivity.class,
                new Intent(context(), AddEntryActivity.class).putExtra("book_id", bookId)).setup().get();
        await(() -> "Cash".equals(((TextView) activity.findViewById(R.id.entry_account_picker)).getText().toString()));
        return activity;
    }

    private static void set(AddEntryActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void submitsAPaymentForTheChosenDay() throws Exception {
        final AddEntryActivity activity = open();
        activity.findViewById(R.id.entry_kind_payment).performClick();
        set(activity, R.id.entry_amount_input, "12,50");
        set(activity, R.id.entry_description_input, "Invoice 7");
        activity.findViewById(R.id.entry_submit).performClick();
        await(activity::isFinishing);

        final BooksClient.Entry entry = BooksClient.getBook(context(), bookId).entries.get(0);
        assertEquals("PAYMENT_RECEIVED", entry.kind);
        assertEquals(0, new BigDecimal("12.5").compareTo(entry.amount));
        assertEquals("Invoice 7", entry.description);
        assertEquals(LocalDate.now(ZoneOffset.UTC) + "T00:00:00Z", entry.occurredAtIso);
    }

    @Test
    public void aSecondTapWhileSubmittingPostsNoSecondEntry() throws Exception {
        final AddEntryActivity activity = open();
        set(activity, R.id.entry_amount_input, "5");
        activity.findViewById(R.id.entry_submit).performClick();
        activity.findViewById(R.id.entry_submit).performClick();
        await(activity::isFinishing);
        assertEquals(1, BooksClient.getBook(context(), bookId).entries.size());
    }

    @Test
    public void rejectsAmountsThatAreNotPositiveNumbers() throws Exception {
        final AddEntryActivity activity = open();
        final TextView banner = activity.findViewById(R.id.error_banner);
        set(activity, R.id.entry_amount_input, "1,234.5");
        activity.findViewById(R.id.entry_submit).performClick();
        assertEquals("Enter a valid amount", banner.getText().toString());
        set(activity, R.id.entry_amount_input, "0");
        activity.findViewById(R.id.entry_submit).performClick();
        assertEquals("The amount must be above zero", banner.getText().toString());
        assertEquals(0, BooksClient.getBook(context(), bookId).entries.size());
    }
}
