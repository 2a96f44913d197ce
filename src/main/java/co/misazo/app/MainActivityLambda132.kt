/*
 * Routes clicks from many unrelated screens through one listener: the id picks a branch, and owner
 * and argument are cast to what that branch needs, so a wrong pairing fails with a
 * ClassCastException at click time. Most branches only forward to a method on the owner, such as
 * the activity's task runner, an adapter's listener or a static click handler. A few do their own
 * work: the emoji branches rebuild the popup or save sticky variants, and the attachment branches
 * remove previews or start a viewer. Any id not matched falls through to the remote-wipe handler.
 */
package co.misazo.app

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji2.emojipicker.EmojiPickerPopupBidirectionalDesign
import androidx.emoji2.emojipicker.EmojiView
import androidx.emoji2.emojipicker.EmojiViewHolder
import androidx.fragment.app.FragmentManager
import androidx.work.`WorkerKt$$ExternalSyntheticLambda0`
import co.silento.chat.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Ascii
import eu.pelnemex.conversations.entities.Account
import eu.pelnemex.conversations.entities.Conversation
import eu.pelnemex.conversations.entities.Room
import eu.pelnemex.conversations.persistance.FileBackend
import eu.pelnemex.conversations.ui.ConversationFragmentLambda4
import eu.pelnemex.conversations.ui.ShowLocationActivity
import eu.pelnemex.conversations.ui.activity.SettingsActivity
import eu.pelnemex.conversations.ui.adapter.BackupFileAdapter
import eu.pelnemex.conversations.ui.adapter.ChannelSearchResultAdapter
import eu.pelnemex.conversations.ui.adapter.ConversationAdapter
import eu.pelnemex.conversations.ui.adapter.MediaAdapter
import eu.pelnemex.conversations.ui.adapter.MediaPreviewAdapter
import eu.pelnemex.conversations.ui.util.Attachment
import eu.pelnemex.conversations.ui.util.ViewUtil
import eu.pelnemex.conversations.ui.widget.AccountPickerDialog
import eu.pelnemex.conversations.utils.BackupFile
import global.omemo.app.account.AccountInfoActivity
import global.omemo.app.miniapps.currency.CurrencyConverterActivity
import global.omemo.app.miniapps.esim.EsimActivity
import global.omemo.app.miniapps.esim.EsimStore
import global.omemo.app.miniapps.shared.TrackDetailsSheet
import global.omemo.app.wipe.RemoteWipeActivity
import im.conversations.android.model.DynamicTag
import java.io.File
import java.util.function.Consumer

class MainActivityLambda132(
    val owner: Any?,
    val id: Int,
    val argument: Any?,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            // The argument runnable goes in as the first callback and null as the second.
            0 -> {
                (owner as MainActivity).beginOmemoBridge(3, argument as Runnable?, null as Runnable?)
                return
            }
            // Flips the facing direction of the bidirectional emoji popup and rebuilds its rows
            // from the updated template before announcing the switch for accessibility.
            1 -> {
                val design = owner as EmojiPickerPopupBidirectionalDesign
                val switcher = argument as AppCompatImageView
                design.emojiFacingLeft = !design.emojiFacingLeft
                design.updateTemplate()
                // The child at index 0 is kept; for example, with 4 rows this removes the 3
                // children at indexes 1 to 3, and addRowsToPopupView then adds them again in the
                // new direction.
                design.popupView.removeViews(1, design.getNumberOfRows() - 1)
                design.addRowsToPopupView()
                switcher.announceForAccessibility(design.context.getString(R.string.emoji_bidirectional_switcher_clicked_desc))
                return
            }
            // A variant was picked from the popup: both listeners are told first, then the sticky
            // variant choice is updated and saved.
            2 -> {
                val holder = owner as EmojiViewHolder
                val anchor = argument as View
                val emoji = (view as EmojiView).emoji.toString()
                holder.onEmojiPickedFromPopupListener.invoke(holder, emoji)
                holder.onEmojiPickedListener.invoke(holder, EmojiViewHolder.makeEmojiViewItem(emoji))
                val provider = holder.stickyVariantProvider!!
                val emojiViewItem = holder.emojiViewItem
                val baseEmoji = (emojiViewItem.variants).get(0) as String
                val variants = (provider.dek as Lazy<*>).value as MutableMap<String, String?>
                // The first entry in the item's variants is treated as the base emoji. Picking the
                // base itself clears its sticky entry; picking any other variant maps base to that
                // variant, so the last choice replaces an earlier one.
                if (baseEmoji == emoji) {
                    variants.remove(baseEmoji)
                } else {
                    variants.put(baseEmoji, emoji)
                }
                ((provider.prefs) as SharedPreferences).edit().putString(
                    "pref_key_sticky_variant",
                    variants.entries.joinToString(separator = "|"),
                ).commit()
                // The edit above saves the map as entries joined by '|', each in Map.Entry
                // toString form (key=value), and commit writes synchronously before the popup is
                // dismissed, if it is still showing.
                val popup = holder.emojiPickerPopupViewController.dek as PopupWindow
                if (popup.isShowing) {
                    popup.dismiss()
                }
                anchor.sendAccessibilityEvent(128)
                return
            }
            // The dialog is dismissed before the stored action runs, so the action never runs with
            // the dialog still on screen.
            3 -> {
                (owner as Dialog).dismiss()
                (argument as Runnable).run()
                return
            }
            // Passes runTask a progress label, a work object and a completion callback, each built
            // with the alias; the filter and scheduled-message branches below follow the same
            // shape.
            4 -> {
                val activity = owner as MainActivity
                val alias = argument as NativeModels.Alias
                activity.runTask(
                    "Deleting address...",
                    `WorkerKt$$ExternalSyntheticLambda0`(activity, 7, alias),
                    MainActivityLambda118(activity, 6, alias),
                )
                return
            }
            5 -> {
                val activity = owner as MainActivity
                val filter = argument as NativeModels.Filter
                activity.runTask(
                    "Deleting filter...",
                    `WorkerKt$$ExternalSyntheticLambda0`(activity, 6, filter),
                    MailTaskDoneConsumer(activity, 11),
                )
                return
            }
            // Copies the secure link from the response to the clipboard under a fixed label.
            6 -> {
                val activity = owner as MainActivity
                val response = argument as NativeModels.OutsideMessageResponse
                activity.copyToClipboard("KeyMail secure link", response.link)
                return
            }
            7 -> {
                val activity = owner as MainActivity
                val message = argument as NativeModels.ScheduledMessage
                activity.runTask(
                    "Canceling scheduled send...",
                    `WorkerKt$$ExternalSyntheticLambda0`(activity, 5, message),
                    MailTaskDoneConsumer(activity, 9),
                )
                return
            }
            // The wrapped listener gets the same view, and the bar is dismissed only after that
            // listener returns; if it throws, the dismiss is skipped.
            8 -> {
                val bar = owner as Snackbar
                (argument as View.OnClickListener).onClick(view)
                bar.dispatchDismiss(1)
                return
            }
            // Back navigation: with an empty back stack the activity finishes; otherwise
            // popBackStack with a null name and flags 0 pops only the top entry.
            9 -> {
                val activity = owner as SettingsActivity
                val fragmentManager = argument as FragmentManager
                val backStackEntryCount = fragmentManager.backStackEntryCount
                if (backStackEntryCount == 0) {
                    activity.finish()
                } else {
                    fragmentManager.popBackStack(null as String?, 0)
                }
                return
            }
            // With no listener set, the click does nothing; otherwise the password dialog opens
            // for this backup with false as its second argument.
            10 -> {
                val adapter = owner as BackupFileAdapter
                val backupFile = argument as BackupFile
                adapter.listener?.showEnterPasswordDialog(backupFile, false)
                return
            }
            // listener!! throws if the adapter has no listener; the room and that listener are
            // given to the account picker as its pick callback.
            11 -> {
                val adapter = owner as ChannelSearchResultAdapter
                val room = argument as Room
                val onJoinRoomListener = adapter.listener!!
                AccountPickerDialog.Enabled(onJoinRoomListener).pick(
                    ConversationFragmentLambda4(
                        onJoinRoomListener,
                        room,
                        1,
                    ),
                )
                return
            }
            // While any conversation is selected, a click toggles this conversation's selection
            // instead of opening it.
            12 -> {
                val adapter = owner as ConversationAdapter
                val conversation = argument as Conversation
                if (adapter.selectedUuids.isNotEmpty()) {
                    adapter.toggleSelection(conversation)
                    return
                }
                adapter.listener?.onConversationClick(conversation)
                return
            }
            13 -> {
                val adapter = owner as MediaAdapter
                val attachment = argument as Attachment
                val activity = adapter.activity
                val path = attachment.uri!!.path!!
                val file = File(path)
                val uuid = attachment.uuid!!.toString()
                val mime = attachment.mime
                ViewUtil.view(activity, file, uuid, if (Ascii.stringIsNullOrEmpty(mime)) "*/*" else mime)
                return
            }
            14 -> {
                val adapter = owner as MediaPreviewAdapter
                val attachment = argument as Attachment
                val list = adapter.mediaPreviews
                // The position is read before removal so notifyItemRemoved reports the same index
                // the item was removed from; then the input method is toggled and the removal
                // callback runs.
                val indexOf = list.indexOf(attachment)
                list.removeAt(indexOf)
                adapter.notifyItemRemoved(indexOf)
                val fragment = adapter.conversationFragment
                fragment.toggleInputMethod()
                adapter.onAttachmentRemoved.accept(attachment)
                return
            }
            // Location attachments open ShowLocationActivity with the raw uri. Other attachments
            // open with a uri from FileBackend.getUriForFile when FileBackend finds a local file,
            // or with the original uri otherwise, together with the attachment's MIME type.
            15 -> {
                val context = owner as Context
                val attachment = argument as Attachment
                val intent = Intent("android.intent.action.VIEW")
                val type = attachment.type
                val uri = attachment.uri
                if (type == Attachment.Type.LOCATION) {
                    intent.setClass(context, ShowLocationActivity::class.java)
                    intent.setData(uri)
                } else {
                    val file = FileBackend.getFile(uri)
                    intent.setDataAndType(
                        if (file.isPresent) FileBackend.getUriForFile(context, file.get() as File) else uri,
                        attachment.mime,
                    )
                    intent.addFlags(1)
                }
                // A missing handler app or a refused permission is shown as a short toast, so
                // neither exception escapes the click.
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show()
                } catch (e: SecurityException) {
                    Toast.makeText(context, R.string.sharing_application_not_grant_permission, Toast.LENGTH_SHORT).show()
                }
                return
            }
            // Forwards the tag to the stored consumer; the clicked view is not used.
            16 -> {
                val consumer = owner as Consumer<Any?>
                val dynamicTag = argument as DynamicTag
                consumer.accept(dynamicTag)
                return
            }
            // The remaining branches call static click handlers on their screens and pass the
            // owner, the argument and the view through unchanged.
            17 -> {
                AccountInfoActivity.onIntentClick(owner as AccountInfoActivity, argument as Intent, view)
                return
            }
            18 -> {
                AccountInfoActivity.onValueClick(owner as AccountInfoActivity, argument as String?, view)
                return
            }
            19 -> {
                AccountInfoActivity.onAccountClick(owner as AccountInfoActivity, argument as Account, view)
                return
            }
            20 -> {
                CurrencyConverterActivity.onCurrencyClick(owner as CurrencyConverterActivity, argument as String, view)
                return
            }
            21 -> {
                EsimActivity.onPlanClick(owner as EsimActivity, argument as EsimStore.Plan, view)
                return
            }
            22 -> {
                TrackDetailsSheet.onSpecClick(owner as BottomSheetDialog, argument as TrackDetailsSheet.Spec, view)
                return
            }
            else -> {
                RemoteWipeActivity.onConfirmClick(owner as RemoteWipeActivity, argument as EditText, view)
                return
            }
        }
    }
}
