/*
 * Runs one of several deferred actions, each taking a target object and a single boolean, with the
 * branch chosen by the integer given to the constructor. Depending on the branch it sets a camera
 * torch, reschedules an inactivity callback by battery state, pushes a download notification,
 * rebuilds the platform's dynamic shortcuts from recent chat activity, or purges expired messages
 * from the database and the open conversations. The remaining branches forward to static methods
 * of the wallet restore and settings screens. The shortcut branch reads the database and keeps at
 * most four contacts. It writes new shortcuts only when they differ from the current ones or when
 * the flag forces it. No state is shared between branches beyond the fields set at construction.
 */
package global.omemo.app.miniapps.vpn;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import co.misazo.app.MainActivity$1;

import com.google.common.collect.ImmutableCollection$ArrayBasedBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.InactivityTimer;
import com.journeyapps.barcodescanner.CaptureManager$$ExternalSyntheticLambda0;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import de.gultsch.common.MiniUri$$ExternalSyntheticLambda0;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.http.HttpDownloadConnection;
import eu.pelnemex.conversations.services.ShortcutService;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.miniapps.wallet.WalletRestoreActivity;
import global.omemo.app.settings.WireGuardSettingsFragment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import okhttp3.internal.http.StatusLine;

public final /* synthetic */ class VpnActivity$$ExternalSyntheticLambda7 implements Runnable {
    /**
     * Picks the branch in run. Any value other than 1 to 7 reaches the default settings handler.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object target;
    public final /* synthetic */ boolean flag;

    public /* synthetic */ VpnActivity$$ExternalSyntheticLambda7(Object obj, boolean z, int i) {
        this.classId = i;
        this.target = obj;
        this.flag = z;
    }

    public final void run() {
        switch (this.classId) {
            case 1:
                ((AmbientLightManager) this.target).cameraManager.setTorch(this.flag);
                return;
            case 2:
                MainActivity$1 listener = (MainActivity$1) this.target;
                boolean onBattery = this.flag;
                // The listener's outer instance is the timer whose battery state is updated here.
                InactivityTimer inactivityTimer = (InactivityTimer) listener.this$0;
                inactivityTimer.onBattery = onBattery;
                // Rescheduling only happens while the timer is registered; otherwise just the flag
                // is stored.
                if (inactivityTimer.registered) {
                    Handler handler = (Handler) inactivityTimer.handler;
                    // A null token removes every pending callback and message on the handler, so
                    // the old timeout is dropped before any new one is posted.
                    handler.removeCallbacksAndMessages((Object) null);
                    if (inactivityTimer.onBattery) {
                        // On battery the callback is posted again to fire after 5 * 60000 ms, that
                        // is 300000 ms. Off battery no timeout is left pending.
                        handler.postDelayed((CaptureManager$$ExternalSyntheticLambda0) inactivityTimer.callback, 5 * 60000);
                    }
                }
                return;
            case 3:
                ((CameraInstance) this.target).cameraManager.setTorch(this.flag);
                return;
            case 4:
                HttpDownloadConnection connection = (HttpDownloadConnection) this.target;
                // A false flag makes this branch do nothing.
                if (this.flag) {
                    connection.mXmppConnectionService.mNotificationService.push(connection.message);
                    return;
                }
                return;
            case 5:
                ShortcutService shortcutService = (ShortcutService) this.target;
                // When true, the comparison with the existing shortcuts below is skipped and the
                // shortcuts are always rewritten.
                boolean shortcutInfos = this.flag;
                XmppConnectionService xmppConnectionService = shortcutService.xmppConnectionService;
                SQLiteDatabase readableDatabase = xmppConnectionService.databaseBackend.getReadableDatabase();
                int i = 0;
                // Lower bound on send time: only messages sent within the last 2592000000 ms
                // count.
                String valueOf = String.valueOf(System.currentTimeMillis() - 2592000000L);
                Maps.checkNonnegative(4, "initialCapacity");
                Object[] obj = new Object[4];
                // Ranks one-to-one conversations (mode 0) by message count in that window, leaving
                // out carbons and status 0 messages. It returns at most six rows of conversation
                // uuid, account uuid and contact address.
                Cursor rawQueryWithFactory = readableDatabase.rawQueryWithFactory("select conversations.uuid,conversations.accountUuid,conversations.contactJid from conversations join messages on conversations.uuid=messages.conversationUuid where messages.status!=0 and carbon==0  and conversations.mode=0 and messages.timeSent>=? group by conversations.uuid order by count(body) desc limit 6;", null, new String[]{valueOf});
                int i2 = 0;
                try {
                    while (rawQueryWithFactory.moveToNext()) {
                        Object frequentContact = new ShortcutService.FrequentContact(rawQueryWithFactory.getString(0), rawQueryWithFactory.getString(1), Jid.of(rawQueryWithFactory.getString(2)));
                        int length = obj.length;
                        int i3 = i2 + 1;
                        // Grows the backing array when the computed capacity exceeds its length,
                        // so the next entry always fits.
                        int expandedCapacity = ImmutableCollection$ArrayBasedBuilder.expandedCapacity(length, i3);
                        if (expandedCapacity > obj.length) {
                            obj = Arrays.copyOf(obj, expandedCapacity);
                        }
                        obj[i2] = frequentContact;
                        i2 = i3;
                    }
                } catch (Throwable th) {
                    if (rawQueryWithFactory != null) {
                        try {
                            rawQueryWithFactory.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                rawQueryWithFactory.close();
                int i4 = i2;
                // Only the first i2 slots are wrapped, so unused array capacity never becomes part
                // of the list.
                ImmutableList asImmutableList = ImmutableList.asImmutableList(i4, obj);
                // Accounts indexed by the given key function; uniqueIndex throws if two accounts
                // yield the same key. Lookups below use each row's account field.
                ImmutableMap copyOf = ImmutableMap.copyOf(Maps.uniqueIndex(xmppConnectionService.accounts, new MiniUri$$ExternalSyntheticLambda0(29)));
                StatusLine builder = new StatusLine(4);
                AtomicInteger atomicInteger = new AtomicInteger();
                Iterator it = asImmutableList.listIterator(0);
                while (it.hasNext()) {
                    ShortcutService.FrequentContact frequentContact2 = (ShortcutService.FrequentContact) it.next();
                    Account account = (Account) copyOf.get(frequentContact2.account);
                    // Rows whose account is not among the loaded accounts are dropped.
                    if (account != null) {
                        Contact contact = account.getRoster().getContact(frequentContact2.contact);
                        // Because of the short circuit, the counter only advances for non-self
                        // contacts, so up to four other contacts are kept. With six rows where the
                        // first is self, rows two to five are kept and row six is dropped.
                        if (!contact.isSelf() && atomicInteger.getAndIncrement() < 4) {
                            builder.put(frequentContact2, contact);
                        }
                    }
                }
                ImmutableMap<ShortcutService.FrequentContact, Contact> build = builder.build(true);
                // The platform's current dynamic shortcuts, compared below against the chosen
                // contacts.
                List<ShortcutInfoCompat> dynamicShortcuts = ShortcutManagerCompat.getDynamicShortcuts(xmppConnectionService);
                boolean matching = false;
                if (!shortcutInfos) {
                    // Unchanged when every contact already has a shortcut with the same id and label.
                    Collection<Contact> contacts = build.values();
                    matching = true;
                    for (Contact candidate : contacts) {
                        boolean found = false;
                        for (ShortcutInfoCompat info : dynamicShortcuts) {
                            if (ShortcutService.getShortcutId(candidate).equals(info.mId)
                                    && candidate.getDisplayName().equals(info.mLabel.toString())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            matching = false;
                            break;
                        }
                    }
                    // The counts must also be equal, otherwise extra stale shortcuts would remain.
                    // With no contacts and no shortcuts the result is a match and the update is
                    // skipped.
                    matching = matching && contacts.size() == dynamicShortcuts.size();
                }
                if (!matching) {
                    Maps.checkNonnegative(4, "initialCapacity");
                    Object[] objArr = new Object[4];
                    for (Map.Entry<ShortcutService.FrequentContact, Contact> next : build.entrySet()) {
                        // One shortcut per chosen contact, pointing at that row's conversation
                        // uuid from the query.
                        Object shortcutInfo = shortcutService.getShortcutInfo((Contact) next.getValue(), ((ShortcutService.FrequentContact) next.getKey()).conversation);
                        int length2 = objArr.length;
                        int i5 = i + 1;
                        int expandedCapacity2 = ImmutableCollection$ArrayBasedBuilder.expandedCapacity(length2, i5);
                        if (expandedCapacity2 > objArr.length) {
                            objArr = Arrays.copyOf(objArr, expandedCapacity2);
                        }
                        objArr[i] = shortcutInfo;
                        i = i5;
                    }
                    // Replaces the whole dynamic shortcut set; the boolean result only decides
                    // which log line is written.
                    if (ShortcutManagerCompat.setDynamicShortcuts(xmppConnectionService, ImmutableList.asImmutableList(i, objArr))) {
                        Log.d(Config.LOGTAG, "updated dynamic shortcuts");
                        return;
                    } else {
                        Log.d(Config.LOGTAG, "unable to update dynamic shortcuts");
                        return;
                    }
                } else {
                    Log.d(Config.LOGTAG, "skipping shortcut update");
                    return;
                }
            case 6:
                XmppConnectionService xmppConnectionService2 = (XmppConnectionService) this.target;
                boolean fresh = this.flag;
                ExecutorService executorService = XmppConnectionService.FILE_OBSERVER_EXECUTOR;
                long automaticMessageDeletionDate = xmppConnectionService2.getAutomaticMessageDeletionDate();
                // A date of zero or below leaves the database and the conversations untouched.
                if (automaticMessageDeletionDate > 0) {
                    SQLiteOpenHelper sQLiteOpenHelper = xmppConnectionService2.databaseBackend;
                    String[] strArr = {String.valueOf(automaticMessageDeletionDate)};
                    SQLiteDatabase readableDatabase2 = sQLiteOpenHelper.getReadableDatabase();
                    readableDatabase2.beginTransaction(true);
                    // Removes stored messages sent before the cutoff, inside one transaction.
                    readableDatabase2.delete("messages", "timeSent<?", strArr);
                    readableDatabase2.setTransactionSuccessful();
                    readableDatabase2.endTransaction();
                    // Holds the conversation list lock while the in-memory conversations drop
                    // messages older than the same cutoff, keeping them in step with the database.
                    synchronized (xmppConnectionService2.conversations) {
                        Iterator it2 = xmppConnectionService2.conversations.iterator();
                        while (it2.hasNext()) {
                            Conversation conversation = (Conversation) it2.next();
                            conversation.expireOldMessages(automaticMessageDeletionDate);
                            // When fresh is set, each conversation is marked as loaded, with
                            // messages still left on the server.
                            if (fresh) {
                                conversation.messagesLoaded.set(true);
                                conversation.messagesLeftOnServer = true;
                            }
                        }
                    }
                    // Redraws the conversation screens once, after every conversation has been
                    // trimmed.
                    xmppConnectionService2.updateConversationUi();
                    return;
                }
                return;
            case 7:
                WalletRestoreActivity.$r8$lambda$W_WrzkP2kukS1lay8GqtNUvm7FM((WalletRestoreActivity) this.target, this.flag);
                return;
            default:
                WireGuardSettingsFragment.$r8$lambda$pggdXW_l2_rK1hQO8mSKwVKgZg0((WireGuardSettingsFragment) this.target, this.flag);
                return;
        }
    }
}
