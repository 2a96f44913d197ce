/*
 * Builds and signs spends for Bitcoin and EVM chains and returns each one as a hex-encoded raw
 * transaction. For Bitcoin, buildBtcSpend clamps the fee rate and asks selectBtcInputs for UTXOs
 * and a change decision. It then adds every output and input and signs each input as P2WPKH with
 * the key derived at index 0. For ETH and ERC-20, a RawTransaction gets a fixed gas limit and a
 * clamped gas price, and signEvm signs it with the index-0 EVM key and the chain id. Each signing
 * path loads the seed from WalletVault and zeroes it in a finally block.
 */
package global.omemo.app.miniapps.wallet;

import android.content.Context;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

final class WalletTx {

    private WalletTx() {}

    static final long GAS_LIMIT_ETH = 21_000L;
    static final long GAS_LIMIT_ERC20 = 100_000L;
    /** Hard ceiling on a gas price (3000 gwei). */
    static final BigInteger MAX_GAS_PRICE_WEI =
            BigInteger.valueOf(3000L).multiply(BigInteger.TEN.pow(9));
    /**
     * Smallest payment accepted and smallest change kept as its own output; a smaller surplus is
     * left to the fee instead.
     */
    private static final long DUST_SAT = 546L;
    /** Upper ceiling for a BTC fee rate (sat/vB). */
    private static final double MAX_FEE_RATE_SAT_VB = 2000.0;

    /**
     * Result of input selection. When withChange is false, fee holds the whole surplus above the
     * target and changeSat is 0.
     */
    public static final class Selection {
        final List<WalletClient.Utxo> inputs;
        final long fee;
        final boolean withChange;
        final long changeSat;
        public Selection(List<WalletClient.Utxo> inputs, long fee, boolean withChange, long changeSat) {
            this.inputs = inputs; this.fee = fee; this.withChange = withChange; this.changeSat = changeSat;
        }
    }

    /** Confirmed-first, value-descending input selection; keeps change only above dust. */
    public static Selection selectBtcInputs(List<WalletClient.Utxo> utxos, long targetSat,
                                            int destScriptSizeHint, double feeRate)
            throws DustAmountException, InsufficientFundsException {
        // A target below 546 sat is rejected before any UTXO is looked at, so an empty list with a
        // tiny target gives DustAmountException, not InsufficientFundsException.
        if (targetSat < DUST_SAT) throw new DustAmountException();
        List<WalletClient.Utxo> sorted = new ArrayList<>(utxos);
        // Sorting on !confirmed puts confirmed UTXOs first because false sorts before true; within
        // each group, the negated value puts larger UTXOs first.
        sorted.sort(Comparator.<WalletClient.Utxo, Boolean>comparing(u -> !u.confirmed)
                .thenComparing(u -> -u.valueSat));
        List<WalletClient.Utxo> chosen = new ArrayList<>();
        long sum = 0;
        for (WalletClient.Utxo u : sorted) {
            chosen.add(u);
            sum += u.valueSat;
            // The extra 31 vbytes account for the change output. Example at 2 sat/vB with one
            // input and a 31-vbyte destination: 11+68+62 = 141 vbytes, so the fee is 282 and
            // change needs sum >= target+282+546.
            long feeWithChange = feeFor(chosen.size(), destScriptSizeHint + 31, feeRate);
            if (sum >= targetSat + feeWithChange + DUST_SAT) {
                return new Selection(chosen, feeWithChange, true, sum - targetSat - feeWithChange);
            }
            // If change would be dust, try one output only. Same example: 110 vbytes gives a fee
            // of 220, so any sum from target+220 up to target+827 is spent without change.
            long feeNoChange = feeFor(chosen.size(), destScriptSizeHint, feeRate);
            if (sum >= targetSat + feeNoChange) {
                return new Selection(chosen, sum - targetSat, false, 0);
            }
        }
        throw new InsufficientFundsException();
    }

    private static long feeFor(int inputs, int outputVbytes, double feeRate) {
        // Fixed 11 vbytes of overhead plus 68 per input. 68L makes the product long, and Math.ceil
        // rounds up so the fee never falls below size times rate.
        long vbytes = 11 + inputs * 68L + outputVbytes;
        return (long) Math.ceil(vbytes * feeRate);
    }

    public static final class InsufficientFundsException extends Exception {
        public InsufficientFundsException() { super("insufficient_funds"); }
    }

    public static final class DustAmountException extends Exception {
        public DustAmountException() { super("dust_amount"); }
    }

    public static final class BtcSpend {
        final String rawHex;
        final long feeSat;
        public BtcSpend(String rawHex, long feeSat) { this.rawHex = rawHex; this.feeSat = feeSat; }
    }

    public static BtcSpend buildBtcSpend(Context ctx, List<WalletClient.Utxo> utxos, String toAddress,
                                         long amountSat, double feeRate)
            throws DustAmountException, InsufficientFundsException {
        if (amountSat <= 0) throw new IllegalArgumentException("bad_amount");
        if (amountSat < DUST_SAT) throw new DustAmountException();

        NetworkParameters params = WalletConfig.btcParams(ctx);
        Address dest = Address.fromString(params, toAddress);
        // Clamp the provided fee rate to a sane range.
        feeRate = Math.min(Math.max(feeRate, 1.0), MAX_FEE_RATE_SAT_VB);

        // The fee rate reaching selection is already clamped to 1..2000 sat/vB, e.g. 0.5 becomes
        // 1.0. The destination's own script size feeds the size estimate.
        Selection sel = selectBtcInputs(utxos, amountSat, outputVbytes(ScriptBuilder.createOutputScript(dest)), feeRate);

        byte[] seed = WalletVault.loadSeed(ctx);
        try {
            // The same index-0 key receives change and signs every input, so each selected UTXO
            // must be spendable by this key.
            DeterministicKey key = WalletKeys.deriveBtcKey(ctx, seed, 0);
            SegwitAddress changeAddr = SegwitAddress.fromKey(params, key);

            Transaction tx = new Transaction(params);
            // All outputs and inputs must exist before any input is signed, because SigHash.ALL
            // commits to every output and every input.
            tx.addOutput(Coin.valueOf(amountSat), dest);
            if (sel.withChange) tx.addOutput(Coin.valueOf(sel.changeSat), changeAddr);
            List<TransactionInput> added = new ArrayList<>();
            for (WalletClient.Utxo u : sel.inputs) {
                TransactionOutPoint op =
                        new TransactionOutPoint(params, u.vout, Sha256Hash.wrap(u.txid));
                // Inputs start with an empty script and carry their UTXO value; the witness is
                // filled in below.
                added.add(tx.addInput(new TransactionInput(params, tx, new byte[0], op,
                        Coin.valueOf(u.valueSat))));
            }
            // For P2WPKH, the signature hash uses the P2PKH script of the key as its scriptCode.
            Script scriptCode = ScriptBuilder.createP2PKHOutputScript(key);
            for (int i = 0; i < added.size(); i++) {
                TransactionInput in = added.get(i);
                // The segwit signature commits to the spent amount, so index i must match
                // sel.inputs. This holds because inputs were added in that order.
                TransactionSignature sig = tx.calculateWitnessSignature(i, key, scriptCode,
                        Coin.valueOf(sel.inputs.get(i).valueSat), Transaction.SigHash.ALL, false);
                // Native segwit spends leave scriptSig empty; the witness carries the signature
                // and public key.
                in.setScriptSig(ScriptBuilder.createEmpty());
                in.setWitness(TransactionWitness.redeemP2WPKH(sig, key));
            }
            // Runs the library's basic consistency checks before the transaction is serialized.
            tx.verify();
            String hex = bytesToHex(tx.bitcoinSerialize());
            return new BtcSpend(hex, sel.fee);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** Approximate serialized size of one output (value + varint + script). */
    private static int outputVbytes(Script script) {
        // Example: a 22-byte P2WPKH script gives 8 + 1 + 22 = 31 bytes.
        int len = script.getProgram().length;
        return 8 + varIntSize(len) + len;
    }

    private static int varIntSize(int n) {
        // CompactSize length prefix: under 0xfd is one byte, up to 0xffff is three bytes, and
        // anything larger is five.
        if (n < 0xfd) return 1;
        if (n <= 0xffff) return 3;
        return 5;
    }

    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Writes the high nibble then the low nibble, giving two lowercase hex digits per
            // byte.
            sb.append(Character.forDigit((x >> 4) & 0xf, 16));
            sb.append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    public static BigInteger clampGasPrice(BigInteger price) {
        // A zero or negative price becomes 1 wei; anything above 3000 gwei is capped.
        if (price.signum() <= 0) return BigInteger.ONE;
        return price.min(MAX_GAS_PRICE_WEI);
    }

    public static String buildEthTransfer(Context ctx, long nonce, BigInteger gasPrice,
                                          String to, BigInteger valueWei, long chainId) {
        RawTransaction rt = RawTransaction.createEtherTransaction(
                BigInteger.valueOf(nonce), clampGasPrice(gasPrice),
                BigInteger.valueOf(GAS_LIMIT_ETH), to, valueWei);
        return signEvm(ctx, rt, chainId);
    }

    public static String buildErc20Transfer(Context ctx, long nonce, BigInteger gasPrice,
                                            String contract, String to, BigInteger amount, long chainId) {
        // ABI call data for transfer(address,uint256); the token amount travels in the data, not
        // in the value field.
        String data = FunctionEncoder.encode(new Function(
                "transfer",
                Arrays.<Type>asList(new org.web3j.abi.datatypes.Address(to), new Uint256(amount)),
                Collections.emptyList()));
        // Sent to the token contract with zero ether.
        RawTransaction rt = RawTransaction.createTransaction(
                BigInteger.valueOf(nonce), clampGasPrice(gasPrice), BigInteger.valueOf(GAS_LIMIT_ERC20),
                contract, BigInteger.ZERO, data);
        return signEvm(ctx, rt, chainId);
    }

    private static String signEvm(Context ctx, RawTransaction rt, long chainId) {
        byte[] seed = WalletVault.loadSeed(ctx);
        try {
            Credentials cred = Credentials.create(WalletKeys.deriveEvmKey(seed, 0));
            // Signing with the chain id gives an EIP-155 signature, which is valid only on that
            // chain.
            byte[] signed = TransactionEncoder.signMessage(rt, chainId, cred);
            return Numeric.toHexString(signed);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }
}
