/*
 * Keeps one process-wide record of the WireGuard VPN state. It builds a single-peer tunnel config
 * from a PeerConfig plus the stored device private key, hands it to a lazily created GoBackend,
 * and tracks DOWN, CONNECTING and UP in an atomic reference. The device keypair lives in private
 * SharedPreferences and must be created with getOrGeneratePublicKey before bringUp, because
 * building the config reads the private key and throws if it is absent. The routing mode is held
 * on its own and applied on the next bringUp; setMode reruns bringUp when the tunnel is already
 * up. WireGuardService only reports a system revoke here, which resets the state to DOWN without
 * touching the backend.
 */
package global.omemo.app.wireguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.crypto.Key;

import global.omemo.app.updater.ManagedDeviceHelper;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single source of truth for the client VPN state.
 *
 * <p>Wraps {@link com.wireguard.android.backend.GoBackend} and
 * exposes a tiny API: {@link #bringUp(PeerConfig)}, {@link #bringDown()},
 * {@link #setMode(RoutingMode, PeerConfig)}, {@link #isUp()},
 * {@link #getState()}, {@link #getStatisticsSnapshot()}.
 *
 * <p>The tunnel keypair is generated on first request and stored in
 * {@link SharedPreferences}; {@link #wipeIdentity()} removes it so the next
 * request generates a fresh one.
 */
public final class WireGuardManager {

    private static final String TAG = "WireGuardManager";

    private static final String PREFS_NAME = "omemo_wireguard";

    private static final String KEY_PRIVATE_KEY_BASE64 = "device_private_key_base64";

    private static final String KEY_PUBLIC_KEY_BASE64 = "device_public_key_base64";

    /**
     * Name reported by the one tunnel object that is reused for every up, down and statistics
     * call.
     */
    private static final String TUNNEL_NAME = "Silento";

    /**
     * DOWN is the starting value. CONNECTING is set only inside bringUp before the backend call,
     * and it turns into UP on success or DOWN on any thrown exception.
     */
    public enum State {
        DOWN,
        CONNECTING,
        UP,
    }

    public enum RoutingMode {
        SPLIT_TUNNEL,
        FULL_TUNNEL,
    }

    /** Minimal {@link Tunnel} that only logs state changes. */
    public static final class OmemoTunnel implements Tunnel {
        private final String name;

        public OmemoTunnel(String name) {
            this.name = name;
        }

        @Override
        public String getName() {

			return name;
		}

        @Override
        public void onStateChange(Tunnel.State newState) {

			Log.d(TAG, "tunnel state change → " + newState);
		}
    }

    /**
     * Volatile so that the unlocked fast path in get sees an instance fully built inside the
     * synchronized block.
     */
    private static volatile WireGuardManager INSTANCE;

    private final Context appContext;

    private final SharedPreferences prefs;

    /**
     * Atomic so that getState and isUp can read it without taking the instance lock that the
     * tunnel operations hold.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.DOWN);

    private final AtomicReference<RoutingMode> mode =
            new AtomicReference<>(RoutingMode.SPLIT_TUNNEL);

    /**
     * Created on the first bringUp and never cleared, so a null here means the tunnel was never
     * brought up in this process.
     */
    private Backend backend;

    /**
     * Created once and then reused, so the backend always sees the same Tunnel identity.
     */
    private OmemoTunnel tunnel;

    private WireGuardManager(Context appContext) {

        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Puts one address, deviceIp/deviceCidrSuffix, and each DNS server on the interface, then adds
     * one peer with an optional preshared key and optional keepalive. The allowed IPs come from
     * routingMode, not always from the peer. Any parse or lookup failure propagates as one of the
     * declared exceptions and nothing is built.
     */
    @NonNull
    private com.wireguard.config.Config buildConfig(
            @NonNull PeerConfig peer, RoutingMode routingMode)
            throws com.wireguard.config.BadConfigException,
            com.wireguard.config.ParseException,
            com.wireguard.crypto.KeyFormatException,
            java.net.UnknownHostException {

        com.wireguard.config.Interface.Builder ifaceBuilder =
                new com.wireguard.config.Interface.Builder();

        String privateKeyB64 = getPrivateKeyBase64();
        ifaceBuilder.parsePrivateKey(privateKeyB64);

        InetNetwork deviceNet = InetNetwork.parse(peer.deviceIp + "/" + peer.deviceCidrSuffix);

        ifaceBuilder.addAddresses(java.util.Collections.singleton(deviceNet));

        for (String dnsIp : peer.dns) {

            // A literal IP is used as is, while a name that cannot be resolved throws
            // UnknownHostException and aborts the whole build.
            java.net.InetAddress dns = java.net.InetAddress.getByName(dnsIp);
            ifaceBuilder.addDnsServers(java.util.Collections.singleton(dns));
        }

        com.wireguard.config.Peer.Builder peerBuilder = new com.wireguard.config.Peer.Builder();
        peerBuilder.setPublicKey(Key.fromBase64(peer.serverPublicKeyBase64));

        // Null or empty means no preshared key is set on the peer.
        if (peer.presharedKeyBase64 != null && !peer.presharedKeyBase64.isEmpty()) {

            peerBuilder.setPreSharedKey(Key.fromBase64(peer.presharedKeyBase64));
        }

        peerBuilder.setEndpoint(InetEndpoint.parse(peer.endpoint));

        // Zero or a negative value leaves keepalive unset.
        if (peer.persistentKeepaliveSeconds > 0) {

            peerBuilder.setPersistentKeepalive(peer.persistentKeepaliveSeconds);
        }

        java.util.List<String> effectiveAllowedIps = new java.util.ArrayList<>();

        // Full tunnel ignores peer.allowedIps entirely.
        if (routingMode == RoutingMode.FULL_TUNNEL) {

            effectiveAllowedIps.add("0.0.0.0/0");
            effectiveAllowedIps.add("::/0");
        } else {

            effectiveAllowedIps.addAll(peer.allowedIps);
        }

        for (String a : effectiveAllowedIps) {

            peerBuilder.addAllowedIp(com.wireguard.config.InetNetwork.parse(a));
        }

        com.wireguard.config.Config.Builder builder = new com.wireguard.config.Config.Builder();

        com.wireguard.config.Config config;

        builder.setInterface(ifaceBuilder.build());

        builder.addPeer(peerBuilder.build());

        config = builder.build();

        return config;
    }

    /**
     * Only called from bringUp, which already holds this same lock.
     */
    private synchronized void ensureBackend() {

        if (backend == null) {

            backend = new GoBackend(appContext);
        }
    }

    /**
     * Double-checked creation keeps the application context rather than the caller's context, so
     * the singleton does not keep an Activity alive.
     */
    public static WireGuardManager get(Context context) {

        WireGuardManager existing = INSTANCE;

        if (existing != null) {
            return existing;
        }

        synchronized (WireGuardManager.class) {

            if (INSTANCE == null) {

                INSTANCE = new WireGuardManager(context.getApplicationContext());
            }
            return INSTANCE;
        }
    }

    public synchronized void bringDown() {

        // Nothing was ever started, so only the reported state is reset.
        if (backend == null || tunnel == null) {

            state.set(State.DOWN);
            return;
        }

        Log.d(TAG, "bringing down tunnel");

        // Checked exceptions from setState are wrapped in RuntimeException; if it throws, the
        // state is left as it was.
        try {

            backend.setState(tunnel, com.wireguard.android.backend.Tunnel.State.DOWN, null);
        } catch (RuntimeException e) {

            throw e;
        } catch (Exception e) {

            throw new RuntimeException(e);
        }

        state.set(State.DOWN);
    }

    /**
     * If the call succeeds while the tunnel is already up, the same tunnel object gets a newly
     * built config, and setMode relies on this to switch routing. On every failure the state is
     * set back to DOWN before the exception is rethrown.
     */
    public synchronized void bringUp(@NonNull PeerConfig peer)
            throws com.wireguard.config.BadConfigException,
            com.wireguard.config.ParseException,
            com.wireguard.crypto.KeyFormatException,
            java.net.UnknownHostException {

        // On a device-owner-managed device this returns without changing state or throwing.
        if (ManagedDeviceHelper.isManagedByDeviceOwner(appContext)) {

            Log.d(
                    TAG,
                    "device is MDM-managed — DPC owns the VPN; not bringing up"
                            + " in-app tunnel");

            return;
        }

        state.set(State.CONNECTING);

        try {

            ensureBackend();

            // Reads the mode at call time, so a setMode made while the tunnel was down takes
            // effect here.
            Config config = buildConfig(peer, mode.get());

            if (tunnel == null) {

                tunnel = new OmemoTunnel(TUNNEL_NAME);
            }

            Log.d(TAG, "bringing up tunnel mode=" + mode.get() + " peer=" + peer.endpoint);

            backend.setState(
                    tunnel,
                    com.wireguard.android.backend.Tunnel.State.UP,
                    config);

            state.set(State.UP);
        } catch (RuntimeException
                | com.wireguard.config.BadConfigException
                | com.wireguard.config.ParseException
                | com.wireguard.crypto.KeyFormatException
                | java.net.UnknownHostException e) {

            state.set(State.DOWN);
            throw e;
        } catch (Exception e) {

            // Backend.setState declares Exception; anything not declared here is wrapped.
            state.set(State.DOWN);
            throw new RuntimeException(e);
        }
    }

    public RoutingMode getMode() {

        return mode.get();
    }

    /**
     * Returns the device's WG public key as a base64 string, generating the
     * keypair on first call.
     */
    @NonNull
    public synchronized String getOrGeneratePublicKey() {

        // The stored public key serves as the marker that a keypair exists, since both keys are
        // always written in the same edit.
        String existing = prefs.getString(KEY_PUBLIC_KEY_BASE64, null);

        if (existing != null) {

            return existing;
        }

        SecureRandom rng = new SecureRandom();

        byte[] privateBytes = new byte[32];

        rng.nextBytes(privateBytes);

        // Clamp the scalar for Curve25519.
        privateBytes[0] &= (byte) 248;

        // Together with the lines around it, a random first byte 0xFF becomes 0xF8 and a last byte
        // 0x00 ends as 0x40.
        privateBytes[31] &= (byte) 127;

        privateBytes[31] |= (byte) 64;

        Key priv;

        try {

            priv = Key.fromBytes(privateBytes);
        } catch (com.wireguard.crypto.KeyFormatException e) {

            // Unreachable: the buffer always has the binary key length.
            throw new IllegalStateException(e);
        }

        // Derives the public key from the clamped private key, so the pair stays consistent.
        Key pub = new com.wireguard.crypto.KeyPair(priv).getPublicKey();

        String privB64 = priv.toBase64();

        String pubB64 = pub.toBase64();

        // apply updates the in-memory preferences at once, so a following getPrivateKeyBase64 in
        // this process finds the key even before the disk write finishes.
        prefs.edit()
                .putString(KEY_PRIVATE_KEY_BASE64, privB64)
                .putString(KEY_PUBLIC_KEY_BASE64, pubB64)
                .apply();

        Log.d(TAG, "generated new WG keypair, pubkey=" + pubB64);

        return pubB64;
    }

    /** Returns the locally-stored private key in base64. */
    @NonNull
    public synchronized String getPrivateKeyBase64() {

        // Null both before the first generation and after wipeIdentity, which makes bringUp fail
        // until a key is generated again.
        String priv = prefs.getString(KEY_PRIVATE_KEY_BASE64, null);

        if (priv == null) {

            throw new IllegalStateException(
                    "getPrivateKeyBase64 called before keypair was generated");
        }
        return priv;
    }

    public State getState() {

        return state.get();
    }

    /** Reads current rx / tx / handshake stats. */
    @NonNull
    public synchronized StatisticsSnapshot getStatisticsSnapshot() {

        // Taken first so that the zero snapshot and the real one both carry the sampling time.
        long now = java.lang.System.currentTimeMillis();

        // Any state other than UP reports zeros rather than asking the backend.
        if (backend == null || tunnel == null || state.get() != State.UP) {

            return new StatisticsSnapshot(0L, 0L, 0L, now);
        }

        try {

            var stats = backend.getStatistics(tunnel);

            long rx = 0;

            long tx = 0;

            long lastHs = 0;

            var keys = stats.peers();

            // Keeps the largest handshake time across peers, and it stays 0 unless some peer
            // reports a time above zero.
            for (var k : keys) {

                var ps = stats.peer(k);

                if (ps != null) {

                    lastHs = java.lang.Math.max(lastHs, ps.latestHandshakeEpochMillis());
                }
            }

            rx = stats.totalRx();

            tx = stats.totalTx();

            return new StatisticsSnapshot(rx, tx, lastHs, now);
        } catch (Exception e) {

            // A read failure is logged and reported as an all-zero snapshot, so callers never see
            // an exception from this method.
            Log.w(TAG, "could not read tunnel statistics", e);
            return new StatisticsSnapshot(0L, 0L, 0L, now);
        }
    }

    /**
     * Called from WireGuardService.onRevoke. It only changes the reported state, and the backend
     * and tunnel objects are kept for a later bringUp.
     */
    public void handleSystemRevoke() {

        state.set(State.DOWN);
    }

    public boolean isUp() {

        return state.get() == State.UP;
    }

    /**
     * The new mode is stored even when the tunnel is down or no peer is given. If the reconnect
     * throws, the new mode stays stored and the state becomes DOWN.
     */
    public synchronized void setMode(RoutingMode newMode, @Nullable PeerConfig currentPeer)
            throws com.wireguard.config.BadConfigException,
            com.wireguard.config.ParseException,
            com.wireguard.crypto.KeyFormatException,
            java.net.UnknownHostException {

        RoutingMode previous = mode.getAndSet(newMode);

        Log.d(TAG, "setMode " + previous + " → " + newMode);

        if (state.get() == State.UP && currentPeer != null) {

            bringUp(currentPeer);
        }
    }

    /** Drops the locally stored keypair. */
    public synchronized void wipeIdentity() {

        // Does not bring the tunnel down, and the next getOrGeneratePublicKey creates a fresh
        // pair.
        prefs.edit()
                .remove(KEY_PRIVATE_KEY_BASE64)
                .remove(KEY_PUBLIC_KEY_BASE64)
                .apply();

        Log.d(TAG, "wiped WG keypair");
    }

    /** Inputs needed to build a WireGuard tunnel config. */
    public static final class PeerConfig {

        public final String serverPublicKeyBase64;

        public final String endpoint;

        public final String presharedKeyBase64;

        public final String deviceIp;

        /**
         * Prefix length appended after a slash to deviceIp, for example 32.
         */
        public final int deviceCidrSuffix;

        /**
         * Used only in SPLIT_TUNNEL mode.
         */
        public final java.util.List<String> allowedIps;

        public final java.util.List<String> dns;

        /**
         * Applied only when greater than zero.
         */
        public final int persistentKeepaliveSeconds;

        public PeerConfig(
                @NonNull String serverPublicKeyBase64,
                @NonNull String endpoint,
                @Nullable String presharedKeyBase64,
                @NonNull String deviceIp,
                int deviceCidrSuffix,
                @NonNull java.util.List<String> allowedIps,
                @NonNull java.util.List<String> dns,
                int persistentKeepaliveSeconds) {

            this.serverPublicKeyBase64 = serverPublicKeyBase64;
            this.endpoint = endpoint;
            this.presharedKeyBase64 = presharedKeyBase64;
            this.deviceIp = deviceIp;
            this.deviceCidrSuffix = deviceCidrSuffix;
            this.allowedIps = allowedIps;
            this.dns = dns;
            this.persistentKeepaliveSeconds = persistentKeepaliveSeconds;
        }
    }

    public static final class StatisticsSnapshot {

        public final long rxBytes;

        public final long txBytes;

        /**
         * The value 0 means no handshake was reported or the tunnel was not up.
         */
        public final long latestHandshakeEpochMillis;

        /**
         * Wall-clock time taken when the snapshot was built, including for zero snapshots.
         */
        public final long sampledAtEpochMillis;

        public StatisticsSnapshot(
                long rxBytes,
                long txBytes,
                long latestHandshakeEpochMillis,
                long sampledAtEpochMillis) {

            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
            this.sampledAtEpochMillis = sampledAtEpochMillis;
        }
    }
}
