package co.misazo.app

import com.google.android.material.bottomsheet.BottomSheetDialog

import global.omemo.app.archive.ArchivedConversationsActivity
import global.omemo.app.calls.CallHistoryActivity
import global.omemo.app.lock.KeyMailCredentialBridgeActivity
import global.omemo.app.miniapps.AppsActivity
import global.omemo.app.miniapps.crypto.CryptoAddressDetailActivity
import global.omemo.app.miniapps.crypto.sentinel.AlertDetailActivity
import global.omemo.app.miniapps.crypto.sentinel.SentinelShellActivity
import global.omemo.app.miniapps.mydevices.MyDevicesActivity
import global.omemo.app.miniapps.shared.TrackDetailsSheet
import global.omemo.app.miniapps.sports.SportsActivity
import global.omemo.app.miniapps.sports.SportsEventDetailActivity
import global.omemo.app.miniapps.sports.SportsEventsActivity
import global.omemo.app.miniapps.wallet.WalletReceiveActivity
import global.omemo.app.ui.PhotoComposeActivity
import global.omemo.app.wipe.RemoteWipeActivity

/**
 * Branch chosen by classId. captured must be the type that branch casts to.
 */
class MainActivityLambda226(val classId: Int, val captured: Any) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {

        when (classId) {
            0 -> run {
                (captured as android.app.Dialog).dismiss()
            }
            1 -> run {
        val holder = captured as androidx.emoji2.emojipicker.EmojiViewHolder
        // The announcement is sent before the listener runs, so it happens even if the listener
        // changes the view.
        view.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT)
        holder.onEmojiPickedListener.invoke(holder, holder.emojiViewItem)
    }
            // Branches 2 and 3 behave identically.
            2 -> run {
        (captured as MainActivityLambda135).run()
    }
            3 -> run {
        (captured as MainActivityLambda135).run()
    }
            4 -> run {
        val delegate = captured as com.google.android.material.textfield.ClearTextEndIconDelegate
                val editText = delegate.editText
                // With no attached EditText the click does nothing, and the icon state is not
                // refreshed.
                if (editText != null) {
                    editText.text?.clear()
                    delegate.refreshIconState()
                }
    }
            5 -> run {
        (captured as com.google.android.material.textfield.DropdownMenuEndIconDelegate).showHideDropdown()
    }
            6 -> run {
        val delegate = captured as com.google.android.material.textfield.PasswordToggleEndIconDelegate
                val editText = delegate.editText
                if (editText != null) {
                    // The cursor end is saved before the transformation method is swapped, because
                    // the swap can move it. It is restored only when non-negative, since -1 means
                    // no selection.
                    val selection = editText.selectionEnd
                    // Toggles between masked and plain text: masked becomes plain, and anything
                    // else becomes masked.
                    val hasPasswordTransformation = delegate.editText != null && delegate.editText!!.transformationMethod is android.text.method.PasswordTransformationMethod
                    if (hasPasswordTransformation) {
                        delegate.editText!!.transformationMethod = null
                    } else {
                        delegate.editText!!.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
                    }
                    if (selection >= 0) {
                        delegate.editText!!.setSelection(selection)
                    }
                    delegate.refreshIconState()
                }
    }
            7 -> run {
        val onArchivedRowClickListener = (captured as eu.pelnemex.conversations.ui.adapter.ConversationAdapter).archivedRowClick
                // If no listener is set, the click is ignored.
                onArchivedRowClickListener?.run()
    }
            8 -> run {
        (captured as eu.pelnemex.conversations.ui.adapter.MessageAdapter).activity.showInstallPgpDialog()
    }
            9 -> run {
        // Branches 9 to 22 forward the owning screen and the clicked view to that screen's static
        // handler.
        ArchivedConversationsActivity.handleClick(captured as ArchivedConversationsActivity, view)
    }
            10 -> run {
        CallHistoryActivity.handleClick(captured as CallHistoryActivity, view)
    }
            11 -> run {
        KeyMailCredentialBridgeActivity.handleClick(captured as KeyMailCredentialBridgeActivity, view)
    }
            12 -> run {
        AppsActivity.handleClick(captured as AppsActivity, view)
    }
            13 -> run {
        CryptoAddressDetailActivity.handleClick(captured as CryptoAddressDetailActivity, view)
    }
            14 -> run {
        AlertDetailActivity.handleClick(captured as AlertDetailActivity, view)
    }
            15 -> run {
        SentinelShellActivity.handleClick(captured as SentinelShellActivity, view)
    }
            16 -> run {
        MyDevicesActivity.handleClick(captured as MyDevicesActivity, view)
    }
            17 -> run {
        // This branch captures the BottomSheetDialog itself, not an activity.
        TrackDetailsSheet.handleClick(captured as BottomSheetDialog, view)
    }
            18 -> run {
        SportsActivity.handleClick(captured as SportsActivity, view)
    }
            19 -> run {
        SportsEventDetailActivity.handleClick(captured as SportsEventDetailActivity, view)
    }
            20 -> run {
        SportsEventsActivity.handleClick(captured as SportsEventsActivity, view)
    }
            21 -> run {
        WalletReceiveActivity.handleClick(captured as WalletReceiveActivity, view)
    }
            22 -> run {
        PhotoComposeActivity.handleClick(captured as PhotoComposeActivity, view)
    }
            else -> RemoteWipeActivity.handleClick(captured as RemoteWipeActivity, view)
        }
    }
}
