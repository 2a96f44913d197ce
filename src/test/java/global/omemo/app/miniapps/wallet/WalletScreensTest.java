package global.omemo.app.miniapps.wallet;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.AndroidKeyStoreStandIn;
import co.silento.stubs.WalletEndpoints;

import global.omemo.app.miniapps.AppsActivity;
import global.omemo.app.miniapps.MiniAppRegistry;
import global.omemo.app.policy.PolicyManager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The wallet's screens against the portal's wallet relay stand-in, on the test network (the policy default). */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    private static final List<String> PHRASE = Arrays.asList(
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about".split(" "));
    private static final BigInteger ETHER = BigInteger.TEN.pow(18);

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;

    @Before
    public void keystore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        final ActivityController<T> c = Robolectric.buildActivity(screen, intent == null ? new Intent(ctx, screen) : intent).setup();
        controller = c;
        return c.get();
    }

    private WalletKeys.Addresses restored() throws Exception {
        WalletVault.restore(ctx, PHRASE);
        return WalletKeys.deriveAddresses(ctx);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAppsHubOpensTheWalletOnceThePolicyEnablesIt() throws Exception {
        assertTrue(MiniAppRegistry.active(ctx).stream().noneMatch(app -> "wallet".equals(app.id())));
        new PolicyManager(ctx).applyJson(1, new JSONObject().put(WalletConfig.FLAG_WALLET_DISABLED, false));
        final AppsActivity apps = open(AppsActivity.class, null);
        final RecyclerView grid = apps.findViewById(R.id.apps_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (ctx.getString(R.string.miniapp_wallet_label).equals(text(grid.getChildAt(i), R.id.miniapp_label))) tile = grid.getChildAt(i);
        }
        tile.performClick();
        assertEquals(WalletHomeActivity.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOffersCreationWithoutAWalletAndShowsTheChainsBalancesWithOne() throws Exception {
        final WalletHomeActivity empty = open(WalletHomeActivity.class, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.wallet_empty_state).getVisibility());
        empty.findViewById(R.id.wallet_empty_create).performClick();
        assertEquals(WalletCreateActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        final WalletKeys.Addresses mine = restored();
        WalletEndpoints.fundBtc(activated.portal, "testnet", mine.btc, 150_000);
        WalletEndpoints.fundEth(activated.portal, "testnet", mine.evm, ETHER.divide(BigInteger.TWO));
        final WalletHomeActivity home = open(WalletHomeActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.wallet_testnet_banner).getVisibility());
        final ViewGroup assets = home.findViewById(R.id.wallet_asset_list);
        await(() -> "0.0015".equals(text(assets.getChildAt(0), R.id.wallet_asset_balance)));
        assertEquals("0.5", text(assets.getChildAt(1), R.id.wallet_asset_balance));
        assertEquals("USDC", text(assets.getChildAt(2), R.id.wallet_asset_symbol));
        assertEquals("0", text(assets.getChildAt(2), R.id.wallet_asset_balance));
        // no prices on the test network
        assertEquals("—", text(home, R.id.wallet_total_value));
    }

    @Test
    public void aNewPhraseIsKeptOnceTheUserPicksTheAskedWord() {
        final WalletCreateActivity create = open(WalletCreateActivity.class, null);
        assertTrue((create.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        final ViewGroup grid = create.findViewById(R.id.wallet_phrase_grid);
        assertEquals(12, grid.getChildCount());
        create.findViewById(R.id.wallet_primary_btn).performClick();
        assertEquals(View.GONE, create.findViewById(R.id.wallet_phrase_cover).getVisibility());
        create.findViewById(R.id.wallet_primary_btn).performClick();

        final int asked = Integer.parseInt(text(create, R.id.wallet_confirm_prompt).replaceAll("\\D", ""));
        final String word = text(grid.getChildAt(asked - 1), R.id.wallet_word_text);
        final ViewGroup options = create.findViewById(R.id.wallet_confirm_options);
        View right = null;
        View wrong = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            final TextView option = (TextView) options.getChildAt(i);
            if (option.getText().toString().equals(word)) right = option;
            else wrong = option;
        }
        wrong.performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.wallet_confirm_error).getVisibility());
        right.performClick();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(word, WalletVault.revealMnemonic(ctx).get(asked - 1));
    }

    @Test
    public void aPhraseIsRestoredWhateverItsCaseAndSpacingAndABadOneIsRefused() throws Exception {
        final WalletRestoreActivity restore = open(WalletRestoreActivity.class, null);
        ((EditText) restore.findViewById(R.id.wallet_restore_input)).setText("abandon abandon abandon");
        restore.findViewById(R.id.wallet_restore_button).performClick();
        await(() -> restore.findViewById(R.id.wallet_restore_error).getVisibility() == View.VISIBLE);
        assertTrue(!WalletVault.exists(ctx));

        ((EditText) restore.findViewById(R.id.wallet_restore_input)).setText("  Abandon " + String.join("\n", PHRASE.subList(1, 11)) + " ABOUT ");
        restore.findViewById(R.id.wallet_restore_button).performClick();
        await(restore::isFinishing);
        assertEquals(PHRASE, WalletVault.revealMnemonic(ctx));
    }

    @Test
    public void receiveShowsBothAddressesWithQrCodesAndCopiesThem() throws Exception {
        final WalletKeys.Addresses mine = restored();
        final WalletReceiveActivity receive = open(WalletReceiveActivity.class, null);
        await(() -> text(receive, R.id.wallet_btc_address).startsWith("tb1q"));
        assertEquals(mine.btc, text(receive, R.id.wallet_btc_address));
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", text(receive, R.id.wallet_evm_address));
        assertNotNull(((ImageView) receive.findViewById(R.id.wallet_btc_qr)).getDrawable());
        receive.findViewById(R.id.wallet_evm_copy).performClick();
        assertEquals(mine.evm, ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    private WalletSendActivity sendScreen(int chip) throws InterruptedException {
        final WalletSendActivity send = open(WalletSendActivity.class, null);
        await(() -> !text(send, R.id.wallet_send_available).isEmpty());
        ((ViewGroup) send.findViewById(R.id.wallet_send_asset_row)).getChildAt(chip).performClick();
        return send;
    }

    private static void fill(WalletSendActivity send, String to, String amount) {
        ((EditText) send.findViewById(R.id.wallet_send_address)).setText(to);
        ((EditText) send.findViewById(R.id.wallet_send_amount)).setText(amount);
        send.findViewById(R.id.wallet_send_primary).performClick();
    }

    @Test
    public void etherIsSignedReviewedAndRelayed() throws Exception {
        final WalletKeys.Addresses mine = restored();
        WalletEndpoints.fundEth(activated.portal, "testnet", mine.evm, ETHER);
        final WalletSendActivity send = sendScreen(1);
        assertEquals("Available: 1 ETH", text(send, R.id.wallet_send_available));
        fill(send, "0x1111111111111111111111111111111111111111", "0.1");
        await(() -> send.findViewById(R.id.wallet_send_confirm).getVisibility() == View.VISIBLE);
        assertEquals("0.1 ETH", text(send, R.id.wallet_confirm_amount));
        assertEquals("Network fee up to 0.000420000000000000 ETH", text(send, R.id.wallet_confirm_fee));
        assertEquals("Network: Testnet", text(send, R.id.wallet_confirm_network));

        send.findViewById(R.id.wallet_send_primary).performClick();
        await(() -> send.findViewById(R.id.wallet_send_result).getVisibility() == View.VISIBLE);
        assertTrue(text(send, R.id.wallet_result_txid).matches("txid: 0x[0-9a-f]{64}"));
        assertEquals(ETHER.divide(BigInteger.TEN), WalletEndpoints.balance(activated.portal, "testnet", "0x1111111111111111111111111111111111111111"));
    }

    @Test
    public void bitcoinIsSpentFromTheWalletsOutputsWithChange() throws Exception {
        final WalletKeys.Addresses mine = restored();
        // two outputs, so the spend needs and signs both
        WalletEndpoints.fundBtc(activated.portal, "testnet", mine.btc, 50_000);
        WalletEndpoints.fundBtc(activated.portal, "testnet", mine.btc, 50_000);
        final WalletSendActivity send = sendScreen(0);
        fill(send, "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx", "0.0005");
        await(() -> send.findViewById(R.id.wallet_send_confirm).getVisibility() == View.VISIBLE);
        send.findViewById(R.id.wallet_send_primary).performClick();
        await(() -> send.findViewById(R.id.wallet_send_result).getVisibility() == View.VISIBLE);
        assertEquals(BigInteger.valueOf(50_000), WalletEndpoints.balance(activated.portal, "testnet", "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx"));
        final BigInteger change = WalletEndpoints.balance(activated.portal, "testnet", mine.btc);
        assertTrue(change.longValue() > 49_000 && change.longValue() < 50_000);
    }

    @Test
    public void theFormRefusesBadAddressesAmountsAndMoreThanTheBalance() throws Exception {
        final WalletKeys.Addresses mine = restored();
        WalletEndpoints.fundEth(activated.portal, "testnet", mine.evm, ETHER);
        final WalletSendActivity send = sendScreen(1);
        fill(send, "0x9858efFD232B4033E47d90003D41EC34EcaEda94", "0.1");
        assertEquals(send.getString(R.string.wallet_send_err_address), text(send, R.id.wallet_send_error));
        fill(send, "0x1111111111111111111111111111111111111111", "0,0000000000000000001");
        assertEquals(send.getString(R.string.wallet_send_err_amount), text(send, R.id.wallet_send_error));
        fill(send, "0x1111111111111111111111111111111111111111", "2");
        assertEquals(send.getString(R.string.wallet_send_err_insufficient), text(send, R.id.wallet_send_error));
        // everything but the fee: refused once the fee is counted
        fill(send, "0x1111111111111111111111111111111111111111", "1");
        await(() -> send.getString(R.string.wallet_send_err_insufficient).equals(text(send, R.id.wallet_send_error))
                && send.findViewById(R.id.wallet_send_primary).isEnabled());
        assertNotEquals(View.VISIBLE, send.findViewById(R.id.wallet_send_confirm).getVisibility());
    }
}
