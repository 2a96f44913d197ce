/*
 * Bundles a target object, an action number and an argument into a Runnable whose run method
 * switches on actionId, casts target and argument to the types that branch expects, and applies
 * one UI update. The branches continue an activation after a server reply or failure, refresh
 * backup, channel, media and member lists, report a QR scan result and its candidate points, show
 * a toast and merge loaded messages. The constructor takes the target first and the action number
 * second. A caller must pair each actionId with the matching target and argument types, or run
 * throws ClassCastException.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat$Api21Impl;

import co.silento.chat.R;

import com.google.android.material.color.ThemeUtils;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.ui.adapter.BackupFileAdapter;
import eu.pelnemex.conversations.ui.adapter.MediaAdapter;
import eu.pelnemex.conversations.ui.util.GridManager;
import eu.pelnemex.conversations.ui.widget.ScannerView;

import java.util.ArrayList;
import java.util.List;

public final class ActivationActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final int actionId;
    public final Object target;
    public final Object argument;

    public ActivationActivity$$ExternalSyntheticLambda5(Object obj, int i, Object obj2) {
        this.actionId = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String string;
        int i = this.actionId;
        Object obj = this.target;
        switch (i) {
            // Shows the JID being connected and calls tryCreateAccount. This branch does not set
            // pendingActivation, so tryCreateAccount only proceeds if a response is already stored
            // there.
            case 0:
                ActivationActivity activationActivity = (ActivationActivity) obj;
                ActivationActivity.ActivationResponse activationResponse = (ActivationActivity.ActivationResponse) this.argument;
                activationActivity.showProgress(activationActivity.getString(R.string.activation_connecting_as_fmt, activationResponse.jid));
                activationActivity.tryCreateAccount();
                return;
            case 1:
                ConversationFragment$6 loadedCallback = (ConversationFragment$6) obj;
                Conversation conversation = (Conversation) this.argument;
                // Holds the fragment's messageList monitor while merging the loaded messages, so
                // other code that synchronizes on the same list never sees it half updated.
                synchronized (loadedCallback.this$0.messageList) {
                    ConversationFragment._$$Nest$monMoreMessagesLoadedImpl(loadedCallback.this$0, conversation);
                }
                return;
            case 2:
                ImportBackupActivity$1 backupCallback = (ImportBackupActivity$1) obj;
                List list = (List) this.argument;
                BackupFileAdapter backupFileAdapter = backupCallback.this$0.backupFileAdapter;
                // Replaces the adapter's contents outright rather than appending, then
                // notifyDataSetChanged redraws every row; an empty list leaves the adapter empty.
                backupFileAdapter.files.clear();
                backupFileAdapter.files.addAll(list);
                backupFileAdapter.notifyDataSetChanged();
                return;
            case 3:
                ScanQrCodeActivity$2 scanCallback = (ScanQrCodeActivity$2) obj;
                Result result = (Result) this.argument;
                ScanQrCodeActivity scanQrCodeActivity = scanCallback.this$0;
                // Vibrates for 50 ms, marks the scanner view as showing a result and returns the
                // decoded text under the "result" extra with RESULT_OK (-1). A follow-up action on
                // the activity is posted to run 50 ms later instead of at once.
                scanQrCodeActivity.vibrator.vibrate(50L);
                scanQrCodeActivity.scannerView.setIsResult(true);
                Intent intent = new Intent();
                intent.putExtra("result", result.text);
                scanQrCodeActivity.setResult(-1, intent);
                new Handler().postDelayed(new WelcomeActivity$$ExternalSyntheticLambda0(10, scanQrCodeActivity), 50L);
                return;
            case 4:
                ScanQrCodeActivity$2 pointCallback = (ScanQrCodeActivity$2) obj;
                ResultPoint resultPoint = (ResultPoint) this.argument;
                ScannerView scannerView = pointCallback.this$0.scannerView;
                // Each candidate point is stored in the scanner view's dots with the current time,
                // and invalidate makes the view redraw.
                scannerView.dots.put(new float[]{resultPoint.x, resultPoint.y}, System.currentTimeMillis());
                scannerView.invalidate();
                return;
            case 5:
                ActivationActivity activationActivity2 = (ActivationActivity) obj;
                // A null exception message becomes the empty string because switching on a null
                // String throws NullPointerException; an empty or unknown message falls to default
                // and is shown as is.
                String message = ((Exception) this.argument).getMessage();
                if (message == null) {
                    message = "";
                }
                switch (message) {
                    case "subscription_inactive":
                        string = activationActivity2.getString(R.string.activation_error_subscription_inactive);
                        break;
                    case "user_suspended":
                        string = activationActivity2.getString(R.string.activation_error_user_suspended);
                        break;
                    case "token_used":
                        string = activationActivity2.getString(R.string.activation_error_token_used);
                        break;
                    default:
                        string = message;
                        break;
                }
                // The chosen text is wrapped in the failure format, and skipOrFail either moves on
                // to the next queued link or shows the error.
                activationActivity2.skipOrFail(activationActivity2.getString(R.string.activation_failed_fmt, string));
                return;
            case 6:
                ChannelDiscoveryActivity channelDiscoveryActivity = (ChannelDiscoveryActivity) obj;
                List list2 = (List) this.argument;
                // The results go to the adapter and the progress bar is hidden (8 is View.GONE)
                // whether or not anything was found.
                channelDiscoveryActivity.adapter.submitList(list2);
                channelDiscoveryActivity.binding.progressBar.setVisibility(8);
                // An empty result list gets the no-results drawable as the list background;
                // otherwise the background is reset to the theme's colorSurface, so an earlier
                // no-results image is replaced.
                if (list2.isEmpty()) {
                    channelDiscoveryActivity.binding.list.setBackground(ContextCompat$Api21Impl.getDrawable(channelDiscoveryActivity, R.drawable.background_no_results));
                    return;
                } else {
                    View view2 = channelDiscoveryActivity.binding.list;
                    view2.setBackgroundColor(ThemeUtils.getColor(R.attr.colorSurface, view2));
                    return;
                }
            case 7:
                ConferenceDetailsActivity conferenceDetailsActivity = (ConferenceDetailsActivity) obj;
                ArrayList list3 = (ArrayList) this.argument;
                // Only one grid row of media is previewed. With 4 columns and 10 attachments the
                // adapter gets the first 4; with 4 columns and 2 attachments it gets both, and
                // Math.min keeps subList within bounds.
                int currentColumnCount = GridManager.getCurrentColumnCount(conferenceDetailsActivity.binding.media);
                MediaAdapter mediaAdapter = conferenceDetailsActivity.mMediaAdapter;
                List subList = list3.subList(0, Math.min(currentColumnCount, list3.size()));
                mediaAdapter.attachments.clear();
                mediaAdapter.attachments.addAll(subList);
                mediaAdapter.notifyDataSetChanged();
                // Visibility follows the full list, not the trimmed one: any attachment shows the
                // wrapper (0 is View.VISIBLE), none hides it.
                conferenceDetailsActivity.binding.mediaWrapper.setVisibility(list3.isEmpty() ? 8 : 0);
                return;
            case 8:
                ConferenceDetailsActivity conferenceDetailsActivity2 = (ConferenceDetailsActivity) obj;
                String str = (String) this.argument;
                int i2 = ConferenceDetailsActivity.$r8$clinit;
                // Skips the toast when the activity is finishing; otherwise shows the string for
                // Toast's short duration (0).
                if (conferenceDetailsActivity2.isFinishing()) {
                    return;
                }
                Toast.makeText(conferenceDetailsActivity2, str, 0).show();
                return;
            case 9:
                ConferenceDetailsActivity conferenceDetailsActivity3 = (ConferenceDetailsActivity) obj;
                MucOptions mucOptions = (MucOptions) this.argument;
                // The users grid's current column count is passed to getUsersPreview, and its
                // result replaces the preview adapter's list.
                conferenceDetailsActivity3.mUserPreviewAdapter.submitList(mucOptions.getUsersPreview(GridManager.getCurrentColumnCount(conferenceDetailsActivity3.binding.users)));
                return;
            case 10:
                ContactDetailsActivity contactDetailsActivity = (ContactDetailsActivity) obj;
                ArrayList list4 = (ArrayList) this.argument;
                // Same one-row trimming as the conference branch, here for the contact's media
                // grid; size() > 0 chooses the same visibility as !isEmpty() there.
                int currentColumnCount2 = GridManager.getCurrentColumnCount(contactDetailsActivity.binding.media);
                MediaAdapter mediaAdapter2 = contactDetailsActivity.mMediaAdapter;
                List subList2 = list4.subList(0, Math.min(currentColumnCount2, list4.size()));
                mediaAdapter2.attachments.clear();
                mediaAdapter2.attachments.addAll(subList2);
                mediaAdapter2.notifyDataSetChanged();
                contactDetailsActivity.binding.mediaWrapper.setVisibility(list4.size() > 0 ? 0 : 8);
                return;
            // Reached for any actionId outside 0 to 10; it loads the whole attachment list into
            // the media browser with no trimming.
            default:
                MediaBrowserActivity mediaBrowserActivity = (MediaBrowserActivity) obj;
                ArrayList list5 = (ArrayList) this.argument;
                MediaAdapter mediaAdapter3 = mediaBrowserActivity.mMediaAdapter;
                mediaAdapter3.attachments.clear();
                mediaAdapter3.attachments.addAll(list5);
                mediaAdapter3.notifyDataSetChanged();
                return;
        }
    }
}
