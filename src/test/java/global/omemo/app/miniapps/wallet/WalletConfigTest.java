package global.omemo.app.miniapps.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import global.omemo.app.policy.PolicyManager;

import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletConfigTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void policy(JSONObject values) {
        new PolicyManager(ctx).applyJson(1, values);
    }

    @Test
    public void oneMainnetFlagSwitchesBtcAndEvmTogether() throws Exception {
        policy(new JSONObject());
        assertEquals(TestNet3Params.get(), WalletConfig.btcParams(ctx));
        assertEquals(1, WalletConfig.btcCoinType(ctx));
        assertEquals(11155111L, WalletConfig.evmChainId(ctx));
        assertEquals("testnet", WalletConfig.networkParam(ctx));
        assertEquals(3, WalletConfig.assets(ctx).size());

        policy(new JSONObject().put(WalletConfig.FLAG_MAINNET_ENABLED, true));
        assertEquals(MainNetParams.get(), WalletConfig.btcParams(ctx));
        assertEquals(0, WalletConfig.btcCoinType(ctx));
        assertEquals(1L, WalletConfig.evmChainId(ctx));
        assertEquals("USDT", WalletConfig.assets(ctx).get(2).symbol);
        assertEquals(4, WalletConfig.assets(ctx).size());
    }

    @Test
    public void walletIsOffUnlessThePolicySaysItIsNotDisabled() throws Exception {
        policy(new JSONObject());
        assertFalse(WalletConfig.isWalletEnabled(ctx));
        policy(new JSONObject().put(WalletConfig.FLAG_WALLET_DISABLED, false));
        assertTrue(WalletConfig.isWalletEnabled(ctx));
    }
}
