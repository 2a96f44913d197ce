/*
 * Shows a form for adding one entry to a book, identified by the book id in the launching intent.
 * On create it loads the book's accounts on a background thread and fills the account picker.
 * Submit checks the amount, builds the type and a UTC timestamp, then calls
 * BooksClient.submitEntry off the main thread. The result comes back through showSubmitError: a
 * null error closes the screen and any other value shows a banner. The single executor and the
 * submitting flag stop a second submit while one is running.
 */
package global.omemo.app.miniapps.books;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.time.LocalDate;
import java.time.ZoneId;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manual transaction entry: users build the row by picking kind + account + amount.
 */
public class AddEntryActivity extends XmppActivity {

    public static final String EXTRA_BOOK_ID = "book_id";

    /**
     * A single thread runs the account load and the submits one after another, and onDestroy stops
     * it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, the only thread allowed to touch the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String bookId;
    private List<BooksClient.Account> accounts = new ArrayList<>();
    private BooksClient.Account selectedAccount;
    /**
     * Holds just the calendar day. It becomes midnight UTC only when the entry is sent.
     */
    private LocalDate occurredOn = LocalDate.now();

    private MaterialAutoCompleteTextView accountPicker;
    private TextInputEditText amountInput;
    private TextInputEditText descriptionInput;
    private TextView dateField;
    private RadioButton kindExpense;
    private RadioButton kindPayment;
    private TextView errorBanner;
    /**
     * Set true when a submit starts. It is cleared only after a failure, because success closes
     * the activity.
     */
    private boolean submitting;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_add_entry);
        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        // Without a book id nothing can be loaded or submitted, so the screen closes straight
        // away.
        if (bookId == null) {
            finish();
            return;
        }
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        accountPicker = findViewById(R.id.entry_account_picker);
        amountInput = findViewById(R.id.entry_amount_input);
        descriptionInput = findViewById(R.id.entry_description_input);
        dateField = findViewById(R.id.entry_date_field);
        kindExpense = findViewById(R.id.entry_kind_expense);
        kindPayment = findViewById(R.id.entry_kind_payment);
        errorBanner = findViewById(R.id.error_banner);

        kindExpense.setChecked(true);
        // Date.valueOf reads the ISO yyyy-mm-dd text from LocalDate.toString, which lets the
        // locale's medium date format display it.
        dateField.setText(DateFormat.getMediumDateFormat(this).format(Date.valueOf(occurredOn.toString())));
        dateField.setOnClickListener(v -> openDatePicker());
        TextView submit = findViewById(R.id.entry_submit);
        submit.setOnClickListener(v -> doSubmit());
        loadAccounts();
    }

    private void loadAccounts() {
        io.execute(() -> {
            BooksClient.BookDetail book = null;
            String error = null;
            try {
                book = BooksClient.getBook(getApplicationContext(), bookId);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final BooksClient.BookDetail loaded = book;
            final String err = error;
            // Both values are copied into finals so the main-thread callback can capture them.
            ui.post(() -> onBookLoaded(loaded, err));
        });
    }

    private void onBookLoaded(BooksClient.BookDetail loaded, String error) {
        if (loaded == null) {
            // A null exception message is shown as an empty string, not the word null.
            errorBanner.setText(getString(R.string.add_entry_load_accounts_failed_fmt,
                    error == null ? "" : error));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        accounts = new ArrayList<>(loaded.accounts);
        if (accounts.isEmpty()) {
            errorBanner.setText("This book has no accounts. Ask the owner to create one.");
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (BooksClient.Account a : accounts) names.add(a.name);
        accountPicker.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, names));
        // Passing false sets the text without filtering the dropdown. The first account is
        // preselected so submit works without the user touching the picker.
        accountPicker.setText(names.get(0), false);
        selectedAccount = accounts.get(0);
        // Positions line up with accounts because names was built from it in the same order.
        accountPicker.setOnItemClickListener((parent, view, position, id) ->
                selectedAccount = accounts.get(position));
    }

    private void openDatePicker() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0 and LocalDate months at 1, so March (3) becomes 2 here, and
        // the callback below adds 1 back.
        c.set(occurredOn.getYear(), occurredOn.getMonthValue() - 1,
                occurredOn.getDayOfMonth());
        new DatePickerDialog(this, (view, year, month, day) -> {
            occurredOn = LocalDate.of(year, month + 1, day);
            dateField.setText(DateFormat.getMediumDateFormat(this)
                    .format(Date.valueOf(occurredOn.toString())));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void doSubmit() {
        // Stays null until accounts load, so submit does nothing while loading is pending or after
        // it failed.
        if (selectedAccount == null) return;
        BigDecimal amount;
        try {
            String raw = amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
            // Turns a decimal comma into a point, so "12,50" parses as 12.50. A string such as
            // "1,234.5" becomes "1.234.5", which throws and shows the invalid-amount banner.
            amount = new BigDecimal(raw.replace(",", "."));
        } catch (Exception e) {
            errorBanner.setText(R.string.add_entry_amount_invalid);
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        // Rejects zero and negative amounts. The sign is carried by the type, not the amount.
        if (amount.signum() <= 0) {
            errorBanner.setText(R.string.add_entry_amount_zero);
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        final String type = kindPayment.isChecked() ? "PAYMENT_RECEIVED" : "EXPENSE";
        final String description = descriptionInput.getText() == null
                ? null : descriptionInput.getText().toString().trim();
        // Midnight UTC of the chosen day, in ISO-8601 form ending in T00:00:00Z.
        final String occurredAt = occurredOn.atStartOfDay(ZoneId.of("UTC"))
                .toInstant().toString();
        // Checked after validation, so bad input still shows an error while a submit is in flight.
        if (submitting) return;
        submitting = true;
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> submitEntry(type, amount, description, occurredAt));
    }

    /**
     * Runs on the io thread and reports back only through a post to the main thread.
     */
    void submitEntry(String type, BigDecimal amount,
                     String description, String occurredAt) {
        String error = null;
        try {
            BooksClient.submitEntry(getApplicationContext(), bookId,
                    selectedAccount.id, type, amount,
                    (description == null || description.isEmpty()) ? null : description,
                    occurredAt);
        } catch (Exception e) {
            // Falls back to toString so the banner always has text, even for exceptions with no
            // message.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        final String err = error;
        // A null err here means the call succeeded.
        ui.post(() -> showSubmitError(err));
    }

    void showSubmitError(String err) {
        if (err == null) {
            finish();
            return;
        }
        // Clearing the flag allows a retry once the failure is shown.
        submitting = false;
        errorBanner.setText(getString(R.string.add_entry_submit_failed_fmt, err));
        errorBanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts an unfinished load or submit and drops queued ones.
        io.shutdownNow();
    }
}
