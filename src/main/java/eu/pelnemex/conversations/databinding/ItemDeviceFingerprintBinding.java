/*
 * Holds the views of one device fingerprint row for data binding: an enable button, the key and
 * keyType texts, a trust MaterialSwitch and a verified image. The constructor passes the root to
 * ViewDataBinding with a local field count of 0 and stores each view in a public final field.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.materialswitch.MaterialSwitch;

public abstract class ItemDeviceFingerprintBinding extends ViewDataBinding {
    public final ImageButton buttonEnableDevice;
    public final TextView key;
    public final TextView keyType;
    public final MaterialSwitch tglTrust;
    public final ImageView verifiedFingerprint;

    public ItemDeviceFingerprintBinding(DataBindingComponent _bindingComponent, View _root
        , ImageButton buttonEnableDevice
        , TextView key
        , TextView keyType
        , MaterialSwitch tglTrust
        , ImageView verifiedFingerprint
    ) {
        // No local fields are observed, so this binding never reacts to data object changes.
        super(_bindingComponent, _root, 0);
        this.buttonEnableDevice = buttonEnableDevice;
        this.key = key;
        this.keyType = keyType;
        this.tglTrust = tglTrust;
        this.verifiedFingerprint = verifiedFingerprint;
    }
}
