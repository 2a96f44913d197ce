package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

/**
 * Binds the account editor. Every view of the base class has an id in the layout, so the
 * constructor maps them itself. The four unusedInfo views have no view and are passed as null.
 */
public class ActivityEditAccountBindingImpl extends ActivityEditAccountBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots follow the views' order in activity_edit_account; slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.service_outage, 2);
        sViewsWithIds.put(R.id.os_optimization, 3);
        sViewsWithIds.put(R.id.os_optimization_headline, 4);
        sViewsWithIds.put(R.id.os_optimization_body, 5);
        sViewsWithIds.put(R.id.os_optimization_disable, 6);
        sViewsWithIds.put(R.id.avater, 7);
        sViewsWithIds.put(R.id.your_name, 8);
        sViewsWithIds.put(R.id.action_edit_your_name, 9);
        sViewsWithIds.put(R.id.account_jid_layout, 10);
        sViewsWithIds.put(R.id.account_jid, 11);
        sViewsWithIds.put(R.id.account_password_layout, 12);
        sViewsWithIds.put(R.id.account_password, 13);
        sViewsWithIds.put(R.id.account_register_new, 14);
        sViewsWithIds.put(R.id.name_port, 15);
        sViewsWithIds.put(R.id.hostname_layout, 16);
        sViewsWithIds.put(R.id.hostname, 17);
        sViewsWithIds.put(R.id.port_layout, 18);
        sViewsWithIds.put(R.id.port, 19);
        sViewsWithIds.put(R.id.unverified_warning, 20);
        sViewsWithIds.put(R.id.stats, 21);
        sViewsWithIds.put(R.id.session_est, 22);
        sViewsWithIds.put(R.id.server_info_more, 23);
        sViewsWithIds.put(R.id.server_info_carbons, 24);
        sViewsWithIds.put(R.id.server_info_mam, 25);
        sViewsWithIds.put(R.id.server_info_csi, 26);
        sViewsWithIds.put(R.id.server_info_blocking, 27);
        sViewsWithIds.put(R.id.server_info_roster_version, 28);
        sViewsWithIds.put(R.id.server_info_sm, 29);
        sViewsWithIds.put(R.id.server_info_external_service, 30);
        sViewsWithIds.put(R.id.server_info_bind2, 31);
        sViewsWithIds.put(R.id.server_info_sasl2, 32);
        sViewsWithIds.put(R.id.server_info_http_upload, 33);
        sViewsWithIds.put(R.id.server_info_pep, 34);
        sViewsWithIds.put(R.id.push_row, 35);
        sViewsWithIds.put(R.id.server_info_login_mechanism, 36);
        sViewsWithIds.put(R.id.login_mechanism, 37);
        sViewsWithIds.put(R.id.stanza_rx_tx_label, 38);
        sViewsWithIds.put(R.id.stanza_rx_tx, 39);
        sViewsWithIds.put(R.id.pgp_fingerprint_box, 40);
        sViewsWithIds.put(R.id.pgp_fingerprint, 41);
        sViewsWithIds.put(R.id.pgp_fingerprint_desc, 42);
        sViewsWithIds.put(R.id.action_delete_pgp, 43);
        sViewsWithIds.put(R.id.axolotl_fingerprint_box, 44);
        sViewsWithIds.put(R.id.axolotl_fingerprint, 45);
        sViewsWithIds.put(R.id.own_fingerprint_desc, 46);
        sViewsWithIds.put(R.id.show_qr_code_button, 47);
        sViewsWithIds.put(R.id.other_device_keys_card, 48);
        sViewsWithIds.put(R.id.other_device_keys, 49);
        sViewsWithIds.put(R.id.clear_devices, 50);
        sViewsWithIds.put(R.id.scan_button, 51);
        sViewsWithIds.put(R.id.cancel_button, 52);
        sViewsWithIds.put(R.id.save_button, 53);
    }

    public ActivityEditAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 54 slots: the root at 0 plus ids 1 to 53.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 54, null, sViewsWithIds));
    }
    private ActivityEditAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (com.google.android.material.textfield.MaterialAutoCompleteTextView) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , (eu.pelnemex.conversations.ui.widget.TextInputEditText) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[12]
            , (android.widget.CheckBox) bindings[14]
            , (android.widget.ImageButton) bindings[43]
            , (android.widget.ImageButton) bindings[9]
            , (eu.pelnemex.conversations.ui.widget.BrandAvatarImageView) bindings[7]
            , (android.widget.TextView) bindings[45]
            , (android.widget.RelativeLayout) bindings[44]
            , (android.widget.Button) bindings[52]
            , (android.widget.Button) bindings[50]
            , (android.widget.EditText) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[16]
            , (android.widget.TextView) bindings[37]
            , (android.widget.LinearLayout) bindings[15]
            , (com.google.android.material.card.MaterialCardView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.Button) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[49]
            , (com.google.android.material.card.MaterialCardView) bindings[48]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[41]
            , (android.widget.RelativeLayout) bindings[40]
            , (android.widget.TextView) bindings[42]
            , (android.widget.EditText) bindings[19]
            , (com.google.android.material.textfield.TextInputLayout) bindings[18]
            , (android.widget.TableRow) bindings[35]
            , (android.widget.Button) bindings[53]
            , (android.widget.Button) bindings[51]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TableLayout) bindings[36]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TableLayout) bindings[23]
            , (android.widget.TextView) bindings[34]
            , null
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[29]
            , (com.google.android.material.card.MaterialCardView) bindings[2]
            , (android.widget.TextView) bindings[22]
            , (android.widget.ImageButton) bindings[47]
            , null
            , null
            , null
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[38]
            , (com.google.android.material.card.MaterialCardView) bindings[21]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.TextView) bindings[8]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
