/*
 * Holds the create-public-channel dialog's views as final fields: the account and jid
 * auto-complete fields, the name EditText, and the TextInputLayouts nameLayout and
 * xmppAddressLayout. The constructor stores each view it is given and passes 0 as the local field
 * count, so the base tracks no observable data.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogCreatePublicChannelBinding extends ViewDataBinding {
    public final AutoCompleteTextView account;
    public final EditText groupChatName;
    public final AutoCompleteTextView jid;
    public final TextInputLayout nameLayout;
    public final TextInputLayout xmppAddressLayout;

    public DialogCreatePublicChannelBinding(DataBindingComponent bindingComponent, View root
        , AutoCompleteTextView account
        , EditText groupChatName
        , AutoCompleteTextView jid
        , TextInputLayout nameLayout
        , TextInputLayout xmppAddressLayout
        ) {
        super(bindingComponent, root, 0);
        this.account = account;
        this.groupChatName = groupChatName;
        this.jid = jid;
        this.nameLayout = nameLayout;
        this.xmppAddressLayout = xmppAddressLayout;
    }

}
