/*
 * Builds a phone number from keypad taps and sends it, with a chosen caller id, to InCallActivity.
 * Caller ids are fetched once on a single background thread and then posted to the main thread.
 * Only the main thread touches the views, the destination buffer and the callerIds list.
 * refreshCallEnabled gates the Call button on every number change and on each caller id load.
 * placeCall checks again at tap time, because the picker text can be edited by hand.
 */
package global.omemo.app.miniapps.calls;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dialer keypad + caller-ID picker. Tap "Call" to enter the InCall screen
 * with the chosen destination + caller id.
 *
 * Caller-ID picker is a dropdown of the user's caller ids (loaded
 * at activity start from CallsClient.listCallerIds). Default = first one.
 */
public class DialerActivity extends XmppActivity {

    private TextView destinationLabel;
    private AutoCompleteTextView callerIdPicker;
    private TextView callButton;
    /**
     * Digits typed so far, changed only by keypad handlers on the main thread; each change goes
     * through refreshDestination so the label and the Call button stay in step.
     */
    private final StringBuilder destination = new StringBuilder();
    /**
     * Single background thread for the caller id fetch; shutdownNow in onDestroy tries to
     * interrupt a fetch that is still running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The last loaded list: placeCall matches the picker text against it, and refreshCallEnabled
     * needs it to be non-empty.
     */
    private final List<CallsClient.CallerId> callerIds = new ArrayList<>();

    // Entry points for the shared synthetic runnables.
    static void handleCallerIdsFrom(DialerActivity activity, List<CallsClient.CallerId> ids) {
        activity.handleCallerIds(ids);
    }

    static void loadCallerIdsFrom(DialerActivity activity) {
        activity.loadCallerIds();
    }

    @Override
    public void onBackendConnected() {}

    @Override
    public void refreshUiReal() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        destinationLabel = (TextView) findViewById(R.id.dialer_destination);
        callerIdPicker = (AutoCompleteTextView) findViewById(R.id.dialer_caller_id);
        callButton = (TextView) findViewById(R.id.dialer_call);

        wireKeypad();
        // The button stays disabled until a caller id list has arrived and the number is valid.
        callButton.setEnabled(false);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { placeCall(); }
        });

        // The network fetch runs off the main thread; loadCallerIds posts its own result back.
        io.execute(new Runnable() {
            @Override public void run() { loadCallerIds(); }
        });

        callerIdPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Picking an entry only rechecks the button; placeCall reads the chosen text again
                // at tap time.
                refreshCallEnabled();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void appendDigit(String d) {
        destination.append(d);
        refreshDestination();
    }

    private void handleCallerIds(List<CallsClient.CallerId> ids) {
        // A failed fetch arrives as null and leaves the list and adapter as they were, so after a
        // failure the button stays disabled; an empty list clears the ids and disables it.
        if (ids == null) return;
        callerIds.clear();
        callerIds.addAll(ids);
        List<String> labels = new ArrayList<>();
        for (CallsClient.CallerId c : ids) {
            String l = c.e164;
            // Labels look like "+15551234 (Home)"; placeCall depends on this exact " (" joiner to
            // map the text back to an entry.
            if (c.label != null) l = l + " (" + c.label + ")";
            labels.add(l);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, labels);
        callerIdPicker.setAdapter(adapter);
        // setText with filter false selects the first id without opening the dropdown.
        if (!labels.isEmpty()) callerIdPicker.setText(labels.get(0), false);
        refreshCallEnabled();
    }

    private void placeCall() {
        String dest = destination.toString().trim();
        // Only a non-empty number that starts with a plus passes this check; the 9-character
        // minimum is enforced in refreshCallEnabled.
        if (TextUtils.isEmpty(dest) || !dest.startsWith("+")) return;
        String pickedText = callerIdPicker.getText() == null
                ? "" : callerIdPicker.getText().toString().trim();
        // pickedText is the e164, possibly followed by " (label)"; match by prefix
        CallsClient.CallerId cid = null;
        // The first caller id in list order whose e164 is the picker text, alone or followed by
        // " (", wins, so text that matches no entry places no call.
        for (CallsClient.CallerId c : callerIds) {
            if (pickedText.equals(c.e164) || pickedText.startsWith(c.e164 + " (")) { cid = c; break; }
        }
        if (cid == null) return;
        // Uses the same extra keys that IncomingCallActivity sets when it opens InCallActivity.
        Intent i = new Intent(this, InCallActivity.class);
        i.putExtra("destination", dest);
        i.putExtra("caller_id", cid.e164);
        startActivity(i);
    }

    private void loadCallerIds() {
        List<CallsClient.CallerId> ids;
        try {
            ids = CallsClient.listCallerIds(getApplicationContext());
        } catch (Exception e) {
            ids = null;
        }
        final List<CallsClient.CallerId> finalIds = ids;
        // Views and callerIds belong to the main thread, so the result is handed over through the
        // main-looper Handler.
        ui.post(new Runnable() {
            @Override public void run() {
                handleCallerIds(finalIds);
            }
        });
    }

    private void refreshCallEnabled() {
        String d = destination.toString();
        // Needs a leading plus and at least 9 characters, counting the plus: "+12345678" enables
        // the button, "+1234567" does not.
        boolean destOk = d.startsWith("+") && d.length() >= 9;
        callButton.setEnabled(destOk && !callerIds.isEmpty());
    }

    private void refreshDestination() {
        destinationLabel.setText(destination.toString());
        refreshCallEnabled();
    }

    private void wireKeypad() {
        int[] ids = {
                R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_3,
                R.id.dialer_key_4, R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7,
                R.id.dialer_key_8, R.id.dialer_key_9, R.id.dialer_key_star, R.id.dialer_key_hash
        };
        // keys[i] pairs with ids[i], so both arrays must keep the same order and length.
        String[] keys = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
        for (int i = 0; i < ids.length; i++) {
            final String k = keys[i];
            Button btn = (Button) findViewById(ids[i]);
            // If the layout has no view for a key, that key is left unwired.
            if (btn == null) continue;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { appendDigit(k); }
            });
        }
        // Long-press 0 to type "+"
        Button zero = (Button) findViewById(R.id.dialer_key_0);
        if (zero != null) {
            zero.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Replace a lone '0' with '+'
                    if (destination.length() == 1 && destination.charAt(0) == '0') {
                        destination.deleteCharAt(destination.length() - 1);
                    }
                    // "+" is only ever added as the first character: "0" becomes "+", while "12"
                    // gets the "0" its suppressed click would have typed, and no "+".
                    if (destination.length() == 0) appendDigit("+"); else appendDigit("0");
                    return true;
                }
            });
        }
        // Backspace removes one character per tap and clears the whole number on long press; both
        // refresh the label and the button.
        MaterialButton back = (MaterialButton) findViewById(R.id.dialer_backspace);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (destination.length() == 0) return;
                    destination.deleteCharAt(destination.length() - 1);
                    refreshDestination();
                }
            });
            back.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    destination.setLength(0);
                    refreshDestination();
                    return true;
                }
            });
        }
    }
}
