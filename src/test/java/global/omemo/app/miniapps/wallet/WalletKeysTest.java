package global.omemo.app.miniapps.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.web3j.crypto.Keys;

/** Key derivation paths and the spend-building rules the send screen rests on. */
public class WalletKeysTest {

    private static final byte[] SEED = MnemonicCode.toSeed(Arrays.asList(
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about".split(" ")), "");

    @Test
    public void derivationPathsGiveTheStandardBip84AndBip44Addresses() {
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu",
                SegwitAddress.fromKey(MainNetParams.get(), WalletKeys.deriveBtcKey(SEED, 0, 0)).toBech32());
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
                Keys.toChecksumAddress(Keys.getAddress(WalletKeys.deriveEvmKey(SEED, 0))));
        assertNotEquals(WalletKeys.deriveBtcKey(SEED, 0, 0).getPubKeyPoint(), WalletKeys.deriveBtcKey(SEED, 1, 0).getPubKeyPoint());
    }

    private static WalletClient.Utxo utxo(long sat, boolean confirmed) {
        return new WalletClient.Utxo("00", 0, sat, confirmed);
    }

    @Test
    public void inputSelectionPrefersConfirmedLargestAndKeepsChangeAboveDust() throws Exception {
        final WalletTx.Selection change = WalletTx.selectBtcInputs(
                Arrays.asList(utxo(100_000, false), utxo(20_000, true), utxo(50_000, true)), 10_000, 31, 1.0);
        assertEquals(Collections.singletonList(50_000L), values(change.inputs));
        assertTrue(change.withChange);
        assertEquals(141, change.fee);
        assertEquals(50_000 - 10_000 - 141, change.changeSat);

        final WalletTx.Selection noChange = WalletTx.selectBtcInputs(List.of(utxo(10_500, true)), 10_000, 31, 1.0);
        assertEquals(false, noChange.withChange);
        assertEquals(500, noChange.fee);

        assertThrows(WalletTx.DustAmountException.class, () -> WalletTx.selectBtcInputs(List.of(utxo(10_000, true)), 545, 31, 1.0));
        assertThrows(WalletTx.InsufficientFundsException.class, () -> WalletTx.selectBtcInputs(List.of(utxo(10_050, true)), 10_000, 31, 1.0));
    }

    @Test
    public void gasPriceIsClampedToOneWeiUpTo3000Gwei() {
        final BigInteger gwei = BigInteger.TEN.pow(9);
        assertEquals(BigInteger.ONE, WalletTx.clampGasPrice(BigInteger.ZERO));
        assertEquals(gwei.multiply(BigInteger.valueOf(3000)), WalletTx.clampGasPrice(gwei.multiply(BigInteger.valueOf(5000))));
        assertEquals(gwei.multiply(BigInteger.valueOf(20)), WalletTx.clampGasPrice(gwei.multiply(BigInteger.valueOf(20))));
    }

    private static List<Long> values(List<WalletClient.Utxo> utxos) {
        return utxos.stream().map(u -> u.valueSat).collect(java.util.stream.Collectors.toList());
    }
}
