package co.silento.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for WireGuard's GoBackend, whose native {@code libwg-go.so} is built for Android only and
 * can't load under Robolectric (robolectric.properties applies it everywhere). It keeps the tunnel's
 * state and last config as the real backend reports them; no packets flow.
 */
@Implements(GoBackend.class)
public class ShadowGoBackend {

    /** The config the tunnel was last brought up with, or null while it is down. */
    public static volatile Config lastConfig;
    private Tunnel current;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE) state = current == tunnel ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("no config");
            current = tunnel;
            lastConfig = config;
        } else if (current == tunnel) {
            current = null;
            lastConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return current == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }
}
