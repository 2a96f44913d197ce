package global.omemo.app.miniapps.books;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.function.Consumer;

/**
 * Submit an inventory adjustment. Three-field modal:
 *
 * <ul>
 *   <li>Quantity delta — accepts positive (receive stock) or negative (remove). Empty / zero rejected.</li>
 *   <li>Reason — SALE / PURCHASE / SHRINKAGE, or MANUAL when none of them is checked. Sets the sign
 *       for these cases (Sale and Shrinkage ⇒ always negative; Purchase ⇒ always positive) so the
 *       user can type a plain magnitude.</li>
 *   <li>Description — optional free-text note.</li>
 * </ul>
 */
public final class InventoryAdjustDialog {

    /**
     * Value handed to onSubmit. deltaQty is never zero and is already signed for the reason;
     * description is null when left blank.
     */
    public static final class Result {
        public final BigDecimal deltaQty;
        public final String reason;
        public final String description;

        public Result(BigDecimal deltaQty, String reason, String description) {
            this.deltaQty = deltaQty;
            this.reason = reason;
            this.description = description;
        }
    }

    private InventoryAdjustDialog() {}

    private static void clearError(TextInputLayout layout) {
        layout.setError(null);
    }

    public static void show(Activity host,
                            BooksClient.InventoryItem item,
                            Consumer<Result> onSubmit) {
        View v = LayoutInflater.from(host)
                .inflate(R.layout.dialog_adjust_inventory, null, false);
        TextInputLayout deltaLayout = v.findViewById(R.id.adjust_delta_layout);
        TextInputEditText delta = v.findViewById(R.id.adjust_delta_input);
        TextInputEditText description = v.findViewById(R.id.adjust_description_input);
        RadioButton reasonPurchase = v.findViewById(R.id.adjust_reason_purchase);
        RadioButton reasonSale = v.findViewById(R.id.adjust_reason_sale);
        RadioButton reasonShrinkage = v.findViewById(R.id.adjust_reason_shrinkage);

        // Default to Purchase.
        reasonPurchase.setChecked(true);

        delta.addTextChangedListener(new SimpleTextWatcher(s -> clearError(deltaLayout)));

        Activity activity = host;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);

        String title = item.name + " · " + host.getString(R.string.books_adjust_quantity);
        builder.setTitle(title);
        builder.setView(v);

        builder.setNegativeButton("Cancel", null);
        // The listener is null here only so the button gets created; the real click handler is
        // attached once the dialog is shown.
        builder.setPositiveButton("Submit", null);

        AlertDialog dialog = builder.create();
        // Replace the positive button's listener so validation errors keep the dialog open.
        dialog.setOnShowListener(d -> {
            // The button exists only once the dialog is shown, so it is looked up here rather than
            // right after create().
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(view -> {
                String raw = delta.getText() == null ? "" : delta.getText().toString().trim();
                BigDecimal deltaQty;
                try {
                    // Accept "1,5" as well as "1.5".
                    deltaQty = new BigDecimal(raw.replace(",", "."));
                } catch (Exception ex) {
                    // Blank or unparsable text lands here. Every comma has become a point, so
                    // "1,2,3" fails too, and the dialog stays open.
                    deltaLayout.setError("Enter a non-zero number (use − to remove stock).");
                    delta.requestFocus();
                    return;
                }
                // signum() is used instead of equals(ZERO) because equals also compares scale, so
                // "0.00" would otherwise get through.
                if (deltaQty.signum() == 0) {
                    deltaLayout.setError("Enter a non-zero number (use − to remove stock).");
                    delta.requestFocus();
                    return;
                }

                //   SALE / SHRINKAGE: magnitude must be negative → flip sign if user typed positive.
                //   PURCHASE: magnitude must be positive → flip sign if user typed negative.
                String reason = "MANUAL";
                // MANUAL remains only when no radio is checked, and then the typed sign is kept.
                // For example, 4 or −4 with Sale gives −4, and with Purchase gives 4.
                if (reasonSale.isChecked()) {
                    reason = "SALE";
                    deltaQty = deltaQty.abs().negate();
                } else if (reasonShrinkage.isChecked()) {
                    reason = "SHRINKAGE";
                    deltaQty = deltaQty.abs().negate();
                } else if (reasonPurchase.isChecked()) {
                    reason = "PURCHASE";
                    deltaQty = deltaQty.abs();
                }

                String desc = description.getText() == null ? null : description.getText().toString().trim();
                // The dialog is dismissed before onSubmit runs, so the callback always sees it
                // closed. A blank note is passed as null rather than "".
                dialog.dismiss();
                onSubmit.accept(new Result(
                        deltaQty,
                        reason,
                        desc == null || desc.isEmpty() ? null : desc
                ));
            });
        });

        dialog.show();
    }
}
