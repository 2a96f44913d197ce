/*
 * Routes a dialog button click to one of several handlers, picked by the integer stored at
 * construction, and passes along the three captured values. Case 1 deletes the selected
 * certificate entries from the trust manager's key store itself. Cases 2 to 4 and the default hand
 * the captured owner, both values, the dialog and the button index to static methods on the owning
 * screen.
 */
package global.omemo.app.miniapps.vpn;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.MemorizingTrustManager;
import eu.pelnemex.conversations.ui.fragment.settings.SecuritySettingsFragment;

import global.omemo.app.account.AccountInfoActivity;
import global.omemo.app.miniapps.stocks.StocksActivity;
import global.omemo.app.miniapps.swift.SwiftTransferDetailActivity;

import java.io.Serializable;
import java.security.KeyStoreException;
import java.util.ArrayList;

public final /* synthetic */ class VpnActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Any id other than 1 to 4, including 0, reaches the default
     * branch, which expects a transfer detail owner and two strings.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object owner;
    public final /* synthetic */ Object value1;
    public final /* synthetic */ Serializable value2;

    public /* synthetic */ VpnActivity$$ExternalSyntheticLambda0(int id, Serializable value2, Object owner, Object value1) {
        this.classId = id;
        this.owner = owner;
        this.value1 = value1;
        this.value2 = value2;
    }

    /**
     * Fixes the id at 4, so onClick passes the name as the string and the symbol list as the list
     * to the stocks handler.
     */
    public /* synthetic */ VpnActivity$$ExternalSyntheticLambda0(StocksActivity activity, String name, ArrayList symbols) {
        this.classId = 4;
        this.owner = activity;
        this.value2 = name;
        this.value1 = symbols;
    }

    public final void onClick(DialogInterface dialog, int which) {
        int id = this.classId;
        Serializable serializable = this.value2;
        Object obj = this.value1;
        Object obj2 = this.owner;
        switch (id) {
            case 1:
                SecuritySettingsFragment securitySettingsFragment = (SecuritySettingsFragment) obj2;
                // List of key store aliases; the captured index list below picks which of them are
                // deleted.
                ArrayList arrayList = (ArrayList) obj;
                ArrayList arrayList2 = (ArrayList) serializable;
                int size = arrayList2.size();
                // With nothing selected the click does nothing: no deletion, no reconnect and no
                // toast.
                if (size != 0) {
                    MemorizingTrustManager mMemorizingTrustManager = securitySettingsFragment.requireService().mMemorizingTrustManager;
                    for (int i = 0; i < size; i++) {
                        try {
                            // Each selected Integer is parsed back to an int to pick an alias. For
                            // example, aliases [a, b, c] with indices [0, 2] delete a and c.
                            mMemorizingTrustManager.appKeyStore.deleteEntry((String) arrayList.get(Integer.parseInt(((Integer) arrayList2.get(i)).toString())));
                            mMemorizingTrustManager.keyStoreUpdated();
                        } catch (KeyStoreException e) {
                            // A failed deletion only shows a toast, and the loop goes on with the
                            // remaining entries.
                            Toast.makeText(securitySettingsFragment.requireActivity(), "Error: " + e.getLocalizedMessage(), 1).show();
                        }
                    }
                    // Accounts reconnect once, after all deletions. The toast then reports the
                    // selected count, which is 2 in the example above.
                    securitySettingsFragment.reconnectAccounts();
                    Toast.makeText(securitySettingsFragment.requireActivity(), securitySettingsFragment.getResources().getQuantityString(R.plurals.toast_delete_certificates, size, Integer.valueOf(size)), 1).show();
                }
                return;
            case 2:
                AccountInfoActivity.$r8$lambda$YkQ7NTskK2bo3EQJWYXceIFKnRw((AccountInfoActivity) obj2, (Account) obj, (String) serializable, dialog, which);
                return;
            case 3:
                StocksActivity.$r8$lambda$Pb3iMxBscDjfChn_dzIDm9WUsPs((StocksActivity) obj2, (EditText) obj, (String) serializable, dialog, which);
                return;
            case 4:
                StocksActivity.$r8$lambda$LuJBvMhkYv89a3XkU_BR3AGyrNk((StocksActivity) obj2, (String) serializable, (ArrayList) obj, dialog, which);
                return;
            default:
                SwiftTransferDetailActivity.$r8$lambda$f9lwIJWqrvNFCgtfk_DgwH1Dvdk((SwiftTransferDetailActivity) obj2, (String) obj, (String) serializable, dialog, which);
                return;
        }
    }
}
