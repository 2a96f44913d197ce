package global.omemo.app.miniapps.currency;

import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;
import co.silento.stubs.CurrencyEndpoints;
import co.silento.stubs.PortalStub;

import eu.pelnemex.conversations.ui.ShareWithActivity;

import global.omemo.app.miniapps.MiniAppTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterActivityTest {

    private PortalStub portal;
    private ActivityController<CurrencyConverterActivity> controller;

    @Before
    public void setUp() throws Exception {
        portal = activatedPortal();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    /** Opens the screen as its tile does and waits for the first rates. */
    private CurrencyConverterActivity open() throws Exception {
        controller = Robolectric.buildActivity(CurrencyConverterActivity.class,
                new Intent(MiniAppTesting.context(), CurrencyConverterActivity.class)).setup();
        final CurrencyConverterActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.send_button).isEnabled());
        return activity;
    }

    private static String text(CurrencyConverterActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void convertsBetweenCurrenciesAtThePortalRates() throws Exception {
        CurrencyEndpoints.setRate(portal, "EUR", 0.9);
        final CurrencyConverterActivity activity = open();
        assertEquals("€900.00", text(activity, R.id.converted_amount));
        assertEquals("EUR · 1 USD = 0.90 EUR", text(activity, R.id.rate_line));

        ((EditText) activity.findViewById(R.id.amount_input)).setText("250");
        assertEquals("€225.00", text(activity, R.id.converted_amount));

        activity.findViewById(R.id.swap_button).performClick();
        waitFor(() -> text(activity, R.id.rate_line).startsWith("USD · 1 EUR"));
        assertEquals("$277.78", text(activity, R.id.converted_amount));
    }

    @Test
    public void sendsTheConversionToAChat() throws Exception {
        final CurrencyConverterActivity activity = open();
        activity.findViewById(R.id.send_button).performClick();
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareWithActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("1,000.00 USD = 920.00 EUR (1 USD = 0.92 EUR"));
    }

    @Test
    public void quickRowsFollowCommaDecimalsAndZeroDecimalCurrencies() throws Exception {
        final CurrencyConverterActivity activity = open();
        ((EditText) activity.findViewById(R.id.amount_input)).setText("12,5");
        final LinearLayout quick = activity.findViewById(R.id.quick_list);
        // 30 currencies less the two selected; five show until MORE is tapped.
        assertEquals(28, quick.getChildCount());
        assertEquals("MORE  ▾  (23)", text(activity, R.id.quick_more_toggle));
        TextView jpy = null;
        for (int i = 0; i < quick.getChildCount(); i++) {
            if ("JPY".equals(((TextView) quick.getChildAt(i).findViewById(R.id.quick_code)).getText().toString())) {
                jpy = quick.getChildAt(i).findViewById(R.id.quick_amount);
            }
        }
        assertEquals("¥1,869", jpy.getText().toString());
        ((EditText) activity.findViewById(R.id.amount_input)).setText("0");
        assertEquals(0, quick.getChildCount());
        assertFalse(activity.findViewById(R.id.send_button).isEnabled());
    }
}
