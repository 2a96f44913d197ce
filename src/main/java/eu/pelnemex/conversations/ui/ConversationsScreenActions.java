/*
 * Dispatches three screen actions through one Consumer. target holds the screen object each branch
 * casts to, and the accepted value is an Attachment or an Account. The invite branch finds the
 * server address that advertises the invite command, runs that ad-hoc command and turns the reply
 * into a Uri. It bounds the wait with a timeout and falls back to the account's shareable link on
 * any Throwable. The result reaches the activity's invite callback on the main thread, and a wait
 * toast is shown only while the future is still pending.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.manager.AbstractManager;
import eu.pelnemex.conversations.xmpp.manager.AdHocCommandsManager;
import eu.pelnemex.conversations.xmpp.manager.EasyOnboardingManager;

import im.conversations.android.xmpp.model.commands.Command;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Consumer whose behaviour is picked by classId: 0 deletes a cached attachment file, 1 obtains
 * an onboarding invite link, and any other value opens the invite screen for an account.
 */
public final class ConversationsScreenActions implements Consumer {
    /**
     * Values other than 0 and 1 all fall through to the default branch, so an unexpected id opens
     * the invite screen.
     */
    public final int classId;
    /**
     * Cast per branch: ConversationFragment for 0, ConversationsActivity for 1,
     * ConversationsOverviewFragment otherwise. A mismatched pairing fails with ClassCastException
     * inside accept.
     */
    public final Object target;

    public ConversationsScreenActions(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.classId) {
            case 0:
                ConversationFragment conversationFragment = (ConversationFragment) this.target;
                Attachment attachment = (Attachment) obj;
                Optional file = FileBackend.getFile(attachment.uri);
                // The checks short-circuit, so delete runs only for a resolvable file inside the
                // app cache. A failed delete is silent; only a success is logged.
                if (file.isPresent()
                        && new FileBackend.Cache(conversationFragment.requireContext()).isCachedFile((File) file.get())
                        && ((File) file.get()).delete()) {
                    Log.d(Config.LOGTAG, "deleted temporary file " + ((File) file.get()).getAbsolutePath());
                }
                return;
            case 1:
                ConversationsActivity conversationsActivity = (ConversationsActivity) this.target;
                Account account = (Account) obj;
                EasyOnboardingManager easyOnboardingManager = (EasyOnboardingManager) account.xmppConnection.getManager(EasyOnboardingManager.class);
                XmppConnection xmppConnection = easyOnboardingManager.connection;
                ListenableFuture immediateFuture;
                // With no address for the invite command, the branch skips the ad-hoc request and
                // completes at once with the shareable link.
                if (easyOnboardingManager.getAddressForCommand("urn:xmpp:invite#invite").isPresent()) {
                    // The lookup is repeated here, so the failed-future path below is taken only
                    // if this second lookup comes back empty.
                    Optional addressForCommand = easyOnboardingManager.getAddressForCommand("urn:xmpp:invite#invite");
                    ListenableFuture<Uri> inviteFuture;
                    if (addressForCommand.isPresent()) {
                        Jid jid = (Jid) addressForCommand.get();
                        // The command future is mapped to a Command and then to an invite Uri.
                        // Both steps use directExecutor, so they run on whichever thread completes
                        // the previous stage.
                        inviteFuture = Futures.transform(Futures.transform(((AdHocCommandsManager) xmppConnection.getManager(AdHocCommandsManager.class))
                                .command(jid, "urn:xmpp:invite#invite", Command.Action.COMPLETE, null, null),
                                AdHocCommandsManager::commandOf, MoreExecutors.directExecutor()),
                                easyOnboardingManager::inviteOf, MoreExecutors.directExecutor());
                    } else {
                        inviteFuture = Futures.immediateFailedFuture(new UnsupportedOperationException("Server does not support generating easy onboarding invites"));
                    }
                    Duration duration = EasyOnboardingManager.INVITE_TIMEOUT;
                    ScheduledExecutorService scheduledExecutorService = AbstractManager.FUTURE_TIMEOUT_EXECUTOR;
                    // Saturate the timeout instead of overflowing.
                    long toNanos;
                    try {
                        toNanos = duration.toNanos();
                    } catch (ArithmeticException e) {
                        // For example, a Duration longer than about 292 years exceeds
                        // Long.MAX_VALUE nanoseconds, so toNanos throws and the bound becomes the
                        // largest or smallest long.
                        toNanos = duration.isNegative() ? Long.MIN_VALUE : Long.MAX_VALUE;
                    }
                    // Any Throwable, including the timeout, is passed to the catching function,
                    // which gives the account's shareable link instead.
                    immediateFuture = Futures.catching(Futures.withTimeout(inviteFuture, toNanos, TimeUnit.NANOSECONDS, scheduledExecutorService),
                            Throwable.class, easyOnboardingManager::shareableUriInstead, MoreExecutors.directExecutor());
                } else {
                    // This future is already complete, so no wait toast is shown below.
                    immediateFuture = Futures.immediateFuture(xmppConnection.account.getShareableUri());
                }
                Toast toast = null;
                // The toast is created only for pending work; otherwise the callback receives
                // null.
                if (!immediateFuture.isDone()) {
                    toast = Toast.makeText(conversationsActivity, R.string.please_wait, Toast.LENGTH_LONG);
                    toast.show();
                }
                // The main executor makes the callback run on the UI thread, whichever thread
                // completed the future.
                Futures.addCallback(immediateFuture, conversationsActivity.inviteCallback(account, toast), ContextCompat.getMainExecutor(conversationsActivity));
                return;
            default:
                ConversationsOverviewFragment conversationsOverviewFragment = (ConversationsOverviewFragment) this.target;
                Account account2 = (Account) obj;
                Context requireContext = conversationsOverviewFragment.requireContext();
                Intent intent = new Intent(requireContext, EasyOnboardingInviteActivity.class);
                // The extra carries the bare JID string, so any resource part of the account JID
                // is dropped.
                intent.putExtra("account", account2.jid.asBareJid().toString());
                requireContext.startActivity(intent);
                return;
        }
    }
}
