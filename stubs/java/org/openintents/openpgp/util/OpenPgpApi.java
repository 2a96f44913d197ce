package org.openintents.openpgp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.openintents.openpgp.OpenPgpError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the OpenPGP provider app and its API (org.openintents.openpgp, which no registry serves),
 * with the calls this app makes: which of the provider's keys belong to some addresses, and a text
 * encrypted to them (BouncyCastle's OpenPGP, ASCII-armored). The provider is another app on the phone:
 * its keys are the ones its user made there ({@link #createKey}); for an address without one it asks
 * its user, through the pending intent of its own screen.
 */
public class OpenPgpApi {

    public static final String ACTION_GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS";
    public static final String ACTION_ENCRYPT = "org.openintents.openpgp.action.ENCRYPT";
    public static final String EXTRA_USER_IDS = "user_ids";
    public static final String EXTRA_KEY_IDS = "key_ids";
    public static final String RESULT_CODE = "result_code";
    public static final int RESULT_CODE_ERROR = 0;
    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_USER_INTERACTION_REQUIRED = 2;
    public static final String RESULT_ERROR = "error";
    public static final String RESULT_INTENT = "intent";

    public interface IOpenPgpCallback {
        void onReturn(Intent result);
    }

    /** The provider's keyring: a public key by the address (user id) it was made for. */
    private static final Map<String, PGPPublicKey> KEYS = new ConcurrentHashMap<>();
    private static final ExecutorService PROVIDER = Executors.newSingleThreadExecutor();

    private final Context context;

    public OpenPgpApi(Context context) {
        this.context = context;
    }

    /** The provider's user makes a key for {@code userId} in the provider app. */
    public static void createKey(String userId) throws GeneralSecurityException, PGPException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KEYS.put(userId, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date()).getPublicKey());
    }

    /** Runs the request in the provider and hands its result to {@code callback}, on the provider's thread. */
    public void executeApiAsync(Intent data, InputStream is, OutputStream os, IOpenPgpCallback callback) {
        PROVIDER.execute(() -> callback.onReturn(executeApi(data, is, os)));
    }

    private Intent executeApi(Intent data, InputStream is, OutputStream os) {
        final String[] userIds = data.getStringArrayExtra(EXTRA_USER_IDS);
        final List<PGPPublicKey> keys = new ArrayList<>();
        final ArrayList<String> missing = new ArrayList<>();
        for (String userId : userIds == null ? new String[0] : userIds) {
            if (KEYS.containsKey(userId)) keys.add(KEYS.get(userId)); else missing.add(userId);
        }
        if (!missing.isEmpty()) {
            // the provider's own screen, where its user picks or imports keys for these addresses
            final Intent select = new Intent(ACTION_GET_KEY_IDS).putExtra(EXTRA_USER_IDS, missing.toArray(new String[0]));
            return new Intent().putExtra(RESULT_CODE, RESULT_CODE_USER_INTERACTION_REQUIRED)
                    .putExtra(RESULT_INTENT, PendingIntent.getActivity(context, 0, select, PendingIntent.FLAG_IMMUTABLE));
        }
        if (ACTION_GET_KEY_IDS.equals(data.getAction())) {
            final long[] ids = new long[keys.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = keys.get(i).getKeyID();
            return new Intent().putExtra(RESULT_CODE, RESULT_CODE_SUCCESS).putExtra(EXTRA_KEY_IDS, ids);
        }
        if (!ACTION_ENCRYPT.equals(data.getAction()) || keys.isEmpty()) return error("unsupported request " + data.getAction());
        final BouncyCastleProvider bc = new BouncyCastleProvider();
        final PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()).setProvider(bc));
        for (PGPPublicKey key : keys) generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(bc));
        try {
            final byte[] plain = is.readAllBytes();
            try (ArmoredOutputStream armored = new ArmoredOutputStream(os);
                 OutputStream encrypted = generator.open(armored, new byte[4096]);
                 OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "", plain.length, new Date())) {
                literal.write(plain);
            }
            return new Intent().putExtra(RESULT_CODE, RESULT_CODE_SUCCESS);
        } catch (IOException | PGPException e) {
            return error(e.getMessage());
        }
    }

    private static Intent error(String message) {
        return new Intent().putExtra(RESULT_CODE, RESULT_CODE_ERROR).putExtra(RESULT_ERROR, new OpenPgpError(message));
    }
}
