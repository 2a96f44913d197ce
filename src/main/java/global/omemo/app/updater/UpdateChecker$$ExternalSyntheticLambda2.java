/*
 * A single Runnable that picks one of 22 bodies (ids 0 to 21) by an integer id fixed at
 * construction and runs it with two stored objects as arguments. The bodies run the update
 * install, write messages to the database, add a reaction, track typing state, feed bytes into
 * ZRTP key agreement, forward to static methods on several screens and helpers, resume a coroutine
 * continuation, or run two runnables in order. Each body casts the stored objects to the types it
 * expects, so the constructing call must pair the id with matching objects. An unknown id does
 * nothing.
 */
package global.omemo.app.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.MessageAdapter;
import eu.pelnemex.conversations.ui.adapter.MessageAdapter$$ExternalSyntheticLambda5;
import eu.pelnemex.conversations.ui.widget.EditMessage;
import eu.pelnemex.conversations.xmpp.jingle.WebRTCWrapper;
import eu.pelnemex.conversations.xmpp.jingle.WebRTCWrapper$$ExternalSyntheticLambda3;
import eu.pelnemex.conversations.xmpp.jingle.zrtp.ZrtpController;
import eu.pelnemex.conversations.xmpp.jingle.zrtp.ZrtpKeyAgreement;

import global.omemo.app.lock.KeyMailCredentialBridgeActivity;
import global.omemo.app.lock.LockScreenActivity;
import global.omemo.app.lock.VaultAuthenticationActivity;
import global.omemo.app.miniapps.currency.CurrencyConverterActivity;
import global.omemo.app.miniapps.esim.EsimActivity;
import global.omemo.app.miniapps.esim.EsimInstaller;
import global.omemo.app.miniapps.esim.EsimStore;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.TrackDetailsSheet;
import global.omemo.app.settings.UpdatesSettingsFragment;
import global.omemo.app.wireguard.WireGuardBootReceiver;

import java.util.List;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.android.HandlerContext;

public final /* synthetic */ class UpdateChecker$$ExternalSyntheticLambda2 implements Runnable {
    /**
     * Chooses the branch in run and never changes after construction.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * First argument of the chosen body; its type depends on the id.
     */
    public final /* synthetic */ Object f$0;
    /**
     * Second argument of the chosen body; its type depends on the id.
     */
    public final /* synthetic */ Object f$1;

    /**
     * The id is the middle parameter, while the first and third parameters fill f$0 and f$1.
     */
    public /* synthetic */ UpdateChecker$$ExternalSyntheticLambda2(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void run() {
        // A mismatch between the id and the stored objects' types shows up here as a
        // ClassCastException when run is called, not when the object is built.
        switch (this.$r8$classId) {
            case 0:
                // runInstall fetches the latest release, compares version codes and reports
                // through the progress callbacks, which may be null.
                UpdateChecker.runInstall((Context) this.f$0, (UpdateChecker.InstallProgress) this.f$1);
                return;
            case 1: {
                XmppConnectionService service = (XmppConnectionService) this.f$0;
                @SuppressWarnings("unchecked")
                ImmutableList<Message> messages = (ImmutableList<Message>) this.f$1;
                // Messages are updated one at a time in list order.
                for (Message message : messages) {
                    service.databaseBackend.updateMessage(message, false);
                }
                return;
            }
            case 2: {
                XmppConnectionService service = (XmppConnectionService) this.f$0;
                Message message = (Message) this.f$1;
                service.databaseBackend.createMessage(message);
                return;
            }
            case 3: {
                MessageAdapter adapter = (MessageAdapter) this.f$0;
                Message message = (Message) this.f$1;
                // The reaction is added through the adapter's activity, with a new
                // MessageAdapter$$ExternalSyntheticLambda5 built with id 2 as the callback.
                adapter.activity.addReaction(message, new MessageAdapter$$ExternalSyntheticLambda5(adapter, message, 2));
                return;
            }
            case 4:
                EditMessage editMessage = (EditMessage) this.f$0;
                CharSequence charSequence = (CharSequence) this.f$1;
                // Tracing the rules below: "" to "h" calls onTypingStarted, then onTextChanged.
                // "h" to "hi" calls only onTextChanged. "hi" to "" calls onTextDeleted, then
                // onTextChanged.
                int length = charSequence.length();
                Runnable runnable = editMessage.mTypingTimeout;
                Handler handler = editMessage.mTypingHandler;
                EditMessage.KeyboardListener keyboardListener = editMessage.keyboardListener;
                // With no listener, nothing happens, and the typing timeout is not rescheduled
                // either.
                if (keyboardListener != null) {
                    handler.removeCallbacks(runnable);
                    // Each change pushes the timeout 8000 ms ahead, so it only runs after 8
                    // seconds without a text change.
                    handler.postDelayed(runnable, 8000L);
                    if (!editMessage.isUserTyping && length > 0) {
                        editMessage.isUserTyping = true;
                        keyboardListener.onTypingStarted();
                    } else if (length == 0) {
                        editMessage.isUserTyping = false;
                        keyboardListener.onTextDeleted();
                    }
                    keyboardListener.onTextChanged();
                    return;
                }
                return;
            case 5:
                ZrtpController zrtpController = (ZrtpController) this.f$0;
                byte[] bytes = (byte[]) this.f$1;
                // Once the controller is closed, incoming bytes are dropped without touching the
                // key agreement.
                if (!zrtpController.closed) {
                    // The states before and after are kept only to log a transition.
                    ZrtpKeyAgreement.State state = zrtpController.keyAgreement.getState();
                    zrtpController.keyAgreement.onMessage(bytes);
                    ZrtpKeyAgreement.State state2 = zrtpController.keyAgreement.getState();
                    if (state != state2) {
                        Log.i(Config.LOGTAG, "ZrtpController state: " + state + " → " + state2);
                    }
                    // Both steps run after every accepted message, whatever the state.
                    zrtpController.drainOutbound();
                    zrtpController.maybeInstallKeys();
                    ZrtpKeyAgreement zrtpKeyAgreement = zrtpController.keyAgreement;
                    WebRTCWrapper$$ExternalSyntheticLambda3 sasListener = zrtpController.sasListener;
                    // The SAS is delivered at most once. The listener is cleared before the
                    // callback, so later messages in the SECURE state do not report it again. If
                    // the SAS is still null, the listener is kept and a later message retries.
                    if (sasListener != null && zrtpKeyAgreement.getState() == ZrtpKeyAgreement.State.SECURE) {
                        String sas = zrtpKeyAgreement.getSas();
                        if (sas != null) {
                            zrtpController.sasListener = null;
                            ((WebRTCWrapper.EventCallback) sasListener.f$0).onZrtpSasReady(sas);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 6:
                // Ids 6 to 19 only cast the two fields and pass them to the named static methods,
                // so any logic for these ids lives in those methods.
                KeyMailCredentialBridgeActivity.$r8$lambda$raU1eSyvCwliTqhmsad20E5rdiU((KeyMailCredentialBridgeActivity) this.f$0, (char[]) this.f$1);
                return;
            case 7:
                KeyMailCredentialBridgeActivity.$r8$lambda$Bue2qcDmW6ZoVh4ssMyqETlFnbc((KeyMailCredentialBridgeActivity) this.f$0, (byte[]) this.f$1);
                return;
            case 8:
                LockScreenActivity.$r8$lambda$4tCbWI_fy6Hd7jIhW7DqEoMVqqw((LockScreenActivity) this.f$0, (char[]) this.f$1);
                return;
            case 9:
                VaultAuthenticationActivity.$r8$lambda$RQrpT9tKGYzmHULKrPzFwqM1n2o((VaultAuthenticationActivity) this.f$0, (byte[]) this.f$1);
                return;
            case 10:
                VaultAuthenticationActivity.$r8$lambda$HtagEN6Fj5r7vjcXjwrF90gdaEw((VaultAuthenticationActivity) this.f$0, (char[]) this.f$1);
                return;
            case 11:
                CurrencyConverterActivity.$r8$lambda$pxWffBV7_ap3fal5Ieo1vSNk0mY((CurrencyConverterActivity) this.f$0, (String) this.f$1);
                return;
            case 12:
                EsimActivity.$r8$lambda$8RXeap6faFTdH1wDCSKh2qxUu7o((EsimActivity) this.f$0, (EsimStore.Plan) this.f$1);
                return;
            case 13:
                EsimActivity.$r8$lambda$3pXMal68hOR3v_2j8lp_rO5yi8E((EsimActivity) this.f$0, (EsimInstaller.InstallResult) this.f$1);
                return;
            case 14:
                EsimActivity.$r8$lambda$B_MfkuE6cRwnsmGaxelH9RcEucQ((EsimActivity) this.f$0, (List) this.f$1);
                return;
            case 15:
                OperationalMapController.$r8$lambda$juVEoZqnuiXGkN6w7BXtRxKyhTE((OperationalMapController) this.f$0, (String) this.f$1);
                return;
            case 16:
                TrackDetailsSheet.Handle.$r8$lambda$PcVZ5zOTtqlm_bwxS8_mFvR2mQE((TrackDetailsSheet.Handle) this.f$0, (String) this.f$1);
                return;
            case 17:
                TrackDetailsSheet.Handle.$r8$lambda$daM8TroPiz0NJic5mHkcTNgEQ08((TrackDetailsSheet.Handle) this.f$0, (Bitmap) this.f$1);
                return;
            case 18:
                UpdatesSettingsFragment.$r8$lambda$QbxE90mhnboa1RT7cow1fGPSveQ((UpdatesSettingsFragment) this.f$0, (UpdaterClient.ReleaseInfo) this.f$1);
                return;
            case 19:
                WireGuardBootReceiver.$r8$lambda$3AQ43BccYFerAVK_8ccC_pbNPRs((Context) this.f$0, (SharedPreferences) this.f$1);
                return;
            case 20:
                ((CancellableContinuationImpl) this.f$0).resumeUndispatched((HandlerContext) this.f$1);
                return;
            case 21:
                // Either runnable may be null and is then skipped. If the first one throws, the
                // second does not run.
                Runnable runnable2 = (Runnable) this.f$0;
                Runnable runnable3 = (Runnable) this.f$1;
                if (runnable2 != null) {
                    runnable2.run();
                }
                if (runnable3 != null) {
                    runnable3.run();
                }
                return;
            // Ids outside 0 to 21 are ignored without any error.
            default:
                return;
        }
    }
}
