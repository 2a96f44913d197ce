/*
 * Holds two captured values, f$0 and f$1, plus an integer $r8$classId, and implements six callback
 * interfaces so that one instance can serve as any of them. The future resolver, the OpenPGP
 * result callback and the throwing task switch on $r8$classId to decide what the captured values
 * are and what to do with them. The refresh, window-inset and presence callbacks ignore the id and
 * always cast the fields to the same types. Resolver branches start asynchronous work (an executor
 * task, a JavaScript evaluation in a sandbox isolate, or a service bind) and either complete the
 * completer later or fail it at once. The other branches turn an OpenPGP result intent into a
 * SettableFuture outcome, or run app actions such as API deletions, account completion and
 * attachment import.
 */
package androidx.work;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;

import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.javascriptengine.IsolateUsableState;
import androidx.javascriptengine.IsolateUsableState$IJsSandboxIsolateCallbackStubWrapper;
import androidx.javascriptengine.IsolateUsableState$IJsSandboxIsolateSyncCallbackStubWrapper;
import androidx.javascriptengine.JavaScriptSandbox;
import androidx.javascriptengine.JavaScriptSandbox$ConnectionSetup;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener;
import androidx.work.impl.Processor$$ExternalSyntheticLambda2;

import co.misazo.app.ApiClient;
import co.misazo.app.KeystoreStore;
import co.misazo.app.MainActivity;
import co.misazo.app.MainActivity$ActivationOutcome;
import co.misazo.app.MainActivity$ThrowingTask;
import co.misazo.app.NativeModels$Alias;
import co.misazo.app.NativeModels$DraftSummary;
import co.misazo.app.NativeModels$Filter;
import co.misazo.app.NativeModels$ScheduledMessage;
import co.misazo.app.provisioning.ProvisioningModels$ActivationResult;
import co.misazo.app.provisioning.ProvisioningModels$Session;

import com.google.common.util.concurrent.SettableFuture;

import eu.pelnemex.conversations.crypto.PgpEngine;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.ui.util.PresenceSelector;
import eu.pelnemex.conversations.xmpp.Jid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.chromium.android_webview.js_sandbox.common.IJsSandboxIsolate$Stub$Proxy;
import org.json.JSONException;
import org.openintents.openpgp.OpenPgpError;
import org.openintents.openpgp.util.OpenPgpApi$IOpenPgpCallback;

public final /* synthetic */ class WorkerKt$$ExternalSyntheticLambda0 implements CallbackToFutureAdapter$Resolver, MainActivity$ThrowingTask, SwipeRefreshLayout$OnRefreshListener, OnApplyWindowInsetsListener, OpenPgpApi$IOpenPgpCallback, PresenceSelector.OnFullJidSelected {
    /**
     * Selects the branch taken by the switching callbacks: 0 to 2 and any other value for
     * attachCompleter, 12 or any other value for onReturn, and 4 to 8 or any other value for run.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * First captured value; its runtime type depends on which callback is invoked and on
     * $r8$classId, and each branch casts it without checking.
     */
    public final /* synthetic */ Object f$0;
    /**
     * Second captured value, cast per branch just like f$0; it may be null only where a branch
     * tests for that, such as the inset callback's optional view.
     */
    public final /* synthetic */ Object f$1;

    /**
     * The argument order differs from the field order: the first object becomes f$0, the int
     * becomes the id, and the last object becomes f$1.
     */
    public /* synthetic */ WorkerKt$$ExternalSyntheticLambda0(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.f$1;
        int i = MainActivity.$r8$clinit;
        Runnable runnable = (Runnable) this.f$0;
        // A null runnable means there is nothing to refresh, so the spinner is turned off at once
        // rather than left spinning.
        if (runnable != null) {
            runnable.run();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        MainActivity mainActivity = (MainActivity) this.f$0;
        View view2 = (View) this.f$1;
        int i = MainActivity.$r8$clinit;
        // Insets of type 7 and type 8 are read separately so that their bottom edges can be
        // compared below.
        Insets insets = windowInsetsCompat.mImpl.getInsets(7);
        Insets insets2 = windowInsetsCompat.mImpl.getInsets(8);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int i2 = insets2.bottom;
        int i3 = insets.bottom;
        // When the type-8 bottom inset is larger, the view sits dp(10) above it. For example, a
        // type-8 bottom of 300 against a type-7 bottom of 40 gives dp(10)+300. Otherwise the
        // margin also clears f$1's height, with a floor of dp(56). With a type-7 bottom of 40 and
        // a null or zero-height f$1 it becomes dp(10)+dp(6)+40+dp(56).
        if (i2 > i3) {
            layoutParams.bottomMargin = mainActivity.dp(10) + i2;
        } else {
            layoutParams.bottomMargin = mainActivity.dp(10) + mainActivity.dp(6) + i3 + Math.max(view2 != null ? view2.getHeight() : 0, mainActivity.dp(56));
        }
        // The modified params must be set back on the view for the new margin to take effect; the
        // insets are returned unconsumed so that other listeners still receive them.
        view.setLayoutParams(layoutParams);
        return windowInsetsCompat;
    }

    @Override // eu.pelnemex.conversations.ui.util.PresenceSelector.OnFullJidSelected
    public final void onFullJidSelected(Jid jid) {
        ((Conversation) this.f$0).nextCounterpart = jid;
        ((PresenceSelector.OnPresenceSelected) this.f$1).onPresenceSelected();
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final /* synthetic */ Object attachCompleter(final CallbackToFutureAdapter$Completer completer) {
        // CallbackToFutureAdapter uses the value returned here only as the future's description;
        // the completer is finished later by the work started in each branch.
        switch (this.$r8$classId) {
            case 0:
                Executor executor = (Executor) this.f$0;
                final Function0 function0 = (Function0) this.f$1;
                // This flag is shared between the listener added to the cancellation future and
                // the task run on the executor with the completer and function.
                final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                AbstractResolvableFuture listenableFuture = completer.cancellationFuture;
                WorkerKt$$ExternalSyntheticLambda1 workerKt$$ExternalSyntheticLambda1 = new WorkerKt$$ExternalSyntheticLambda1(atomicBoolean, 0);
                DirectExecutor directExecutor = DirectExecutor.INSTANCE;
                // The cancellation future may be null, and in that case no listener is attached.
                if (listenableFuture != null) {
                    listenableFuture.addListener(workerKt$$ExternalSyntheticLambda1, directExecutor);
                }
                // The function runs on the caller-supplied executor, not on the calling thread,
                // and this method returns straight away.
                executor.execute(new WorkerKt$$ExternalSyntheticLambda2(atomicBoolean, completer, function0, 0));
                return Unit.INSTANCE;
            case 1:
                IsolateUsableState isolateUsableState = (IsolateUsableState) this.f$0;
                String str = (String) this.f$1;
                IsolateUsableState$IJsSandboxIsolateCallbackStubWrapper iJsSandboxIsolateCallbackStubWrapper = new IsolateUsableState$IJsSandboxIsolateCallbackStubWrapper(isolateUsableState, completer);
                // The remote call receives a wrapper that holds the completer, so the isolate's
                // callback can resolve the future.
                try {
                    ((IJsSandboxIsolate$Stub$Proxy) isolateUsableState.mJsIsolateStub).evaluateJavascript(str, iJsSandboxIsolateCallbackStubWrapper);
                    // The completer is recorded as pending only after the remote call returns
                    // without throwing, and this is done under mLock because the set is shared
                    // state of the isolate.
                    synchronized (isolateUsableState.mLock) {
                        isolateUsableState.mPendingCompleterSet.add(completer);
                    }
                } catch (DeadObjectException e) {
                    // A dead remote process fails only this future, with the exception derived
                    // from killSandbox, and the method still returns normally.
                    completer.setException(isolateUsableState.killSandbox(e).toJavaScriptException());
                } catch (RemoteException | RuntimeException e2) {
                    isolateUsableState.killSandbox(e2);
                    // Other remote or runtime failures also kill the sandbox, but they are
                    // rethrown, with checked RemoteException wrapped as RuntimeException.
                    // CallbackToFutureAdapter then reports them as the future's failure.
                    throw (e2 instanceof RuntimeException ? (RuntimeException) e2 : new RuntimeException(e2));
                }
                return "evaluateJavascript Future";
            case 2:
                return evaluateJavascriptWithFd(completer);
            default:
                Context context = (Context) this.f$0;
                Intent intent = (Intent) this.f$1;
                JavaScriptSandbox$ConnectionSetup connectionSetup = new JavaScriptSandbox$ConnectionSetup(context, completer);
                AtomicBoolean atomicBoolean2 = JavaScriptSandbox.sIsReadyToConnect;
                // compareAndSet lets only one caller move the flag from true to false, so a second
                // bind attempt while one is in progress falls through to the IllegalStateException
                // branch.
                if (atomicBoolean2.compareAndSet(true, false)) {
                    try {
                        // The flag value passed to bindService is left exactly as given.
                        if (context.bindService(intent, connectionSetup, -2147483647)) {
                            Executor mainExecutor = NavUtils.getMainExecutor(context);
                            Processor$$ExternalSyntheticLambda2 processor$$ExternalSyntheticLambda2 = new Processor$$ExternalSyntheticLambda2(context, 8, connectionSetup);
                            AbstractResolvableFuture listenableFuture2 = completer.cancellationFuture;
                            if (listenableFuture2 != null) {
                                // The cleanup task, built from the context and connection, runs on
                                // the main executor once the cancellation future completes.
                                listenableFuture2.addListener(processor$$ExternalSyntheticLambda2, mainExecutor);
                            }
                        } else {
                            // A bind that fails (returns false) is unbound and the ready flag is
                            // restored, so that a later call can try again; the completer then
                            // fails with the intent in its message.
                            context.unbindService(connectionSetup);
                            atomicBoolean2.set(true);
                            completer.setException(new RuntimeException("bindService() returned false " + intent));
                        }
                    } catch (SecurityException e3) {
                        // A SecurityException gets the same cleanup as a false result before it is
                        // passed to the completer.
                        context.unbindService(connectionSetup);
                        atomicBoolean2.set(true);
                        completer.setException(e3);
                    }
                } else {
                    completer.setException(new IllegalStateException("Binding to already bound service"));
                }
                return "JavaScriptSandbox Future";
        }
    }

    /**
     * Same flow as case 1 of attachCompleter, except that the script is given as bytes through a
     * pipe instead of as a String.
     */
    private Object evaluateJavascriptWithFd(final CallbackToFutureAdapter$Completer completer) {
        final IsolateUsableState isolateUsableState = (IsolateUsableState) this.f$0;
        byte[] bArr = (byte[]) this.f$1;
        final IsolateUsableState$IJsSandboxIsolateSyncCallbackStubWrapper iJsSandboxIsolateSyncCallbackStubWrapper = new IsolateUsableState$IJsSandboxIsolateSyncCallbackStubWrapper(isolateUsableState, completer);
        try {
            Executor executor = isolateUsableState.mJsIsolate.mJsSandbox.mThreadPoolTaskExecutor;
            // createPipe returns the read end at index 0 and the write end at index 1; the read
            // end goes to the isolate, and the write end is wrapped in a stream that closes the
            // descriptor when the stream closes.
            ParcelFileDescriptor[] parcelFileDescriptorArrCreatePipe = ParcelFileDescriptor.createPipe();
            final ParcelFileDescriptor parcelFileDescriptor = parcelFileDescriptorArrCreatePipe[0];
            final ParcelFileDescriptor parcelFileDescriptor2 = parcelFileDescriptorArrCreatePipe[1];
            ParcelFileDescriptor.AutoCloseOutputStream autoCloseOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor2);
            // The script bytes are written to the pipe's write end on the executor
            try {
                executor.execute(new Processor$$ExternalSyntheticLambda2(bArr, 9, autoCloseOutputStream));
            } catch (RejectedExecutionException e) {
                try {
                    autoCloseOutputStream.close();
                } catch (IOException unused) {
                }
                throw e;
            }
            // The descriptor covers bytes 0 to bArr.length of the read end, so a 120-byte script
            // gives a length of 120; try-with-resources closes the local descriptor once the
            // remote call has returned.
            try (AssetFileDescriptor assetFileDescriptor = new AssetFileDescriptor(parcelFileDescriptor, 0L, bArr.length)) {
                try {
                    ((IJsSandboxIsolate$Stub$Proxy) isolateUsableState.mJsIsolateStub).evaluateJavascriptWithFd(assetFileDescriptor, iJsSandboxIsolateSyncCallbackStubWrapper);
                    synchronized (isolateUsableState.mLock) {
                        isolateUsableState.mPendingCompleterSet.add(completer);
                    }
                } catch (DeadObjectException e2) {
                    // Error handling matches the string variant: a dead process fails this future,
                    // and any other failure kills the sandbox and is rethrown.
                    completer.setException(isolateUsableState.killSandbox(e2).toJavaScriptException());
                } catch (RemoteException | RuntimeException e3) {
                    isolateUsableState.killSandbox(e3);
                    throw (e3 instanceof RuntimeException ? (RuntimeException) e3 : new RuntimeException(e3));
                }
            }
        } catch (IOException e4) {
            // Only an IOException from creating the pipe or from closing the descriptor reaches
            // this point, and it leaves unchecked.
            throw new UncheckedIOException(e4);
        }
        return "evaluateJavascript Future";
    }

    @Override // org.openintents.openpgp.util.OpenPgpApi.IOpenPgpCallback
    public final void onReturn(Intent intent) {
        String message3;
        String message4;
        switch (this.$r8$classId) {
            case 12:
                final SettableFuture settableFuture = (SettableFuture) this.f$0;
                final Account account2 = (Account) this.f$1;
                // Result code 1 succeeds, 2 asks for user interaction, and 0 reports an error. A
                // missing extra defaults to 0, so it is treated as an error; any other code
                // returns without completing the future.
                int intExtra = intent.getIntExtra("result_code", 0);
                if (intExtra == 1) {
                    settableFuture.set(null);
                    return;
                }
                if (intExtra == 2) {
                    // The pending intent from the result is carried in the exception so that the
                    // caller can start the user interaction.
                    settableFuture.setException(new PgpEngine.UserInputRequiredException((PendingIntent) intent.getParcelableExtra("intent")));
                    return;
                }
                if (intExtra != 0) {
                    return;
                }
                // The error extra may be absent, and then the log call gets null and the message
                // becomes an empty string.
                OpenPgpError openPgpError = (OpenPgpError) intent.getParcelableExtra("error");
                if (openPgpError == null) {
                    message4 = null;
                } else {
                    message4 = openPgpError.message;
                }
                PgpEngine.logError(account2, openPgpError);
                if (message4 == null) {
                    message4 = "";
                }
                settableFuture.setException(new IllegalStateException(message4));
                return;
            default:
                // Same result handling as case 12, but success sets TRUE instead of null, and
                // errors are logged against the contact's account.
                final SettableFuture settableFuture2 = (SettableFuture) this.f$0;
                final Contact contact = (Contact) this.f$1;
                int intExtra2 = intent.getIntExtra("result_code", 0);
                if (intExtra2 == 1) {
                    settableFuture2.set(Boolean.TRUE);
                    return;
                }
                if (intExtra2 == 2) {
                    settableFuture2.setException(new PgpEngine.UserInputRequiredException((PendingIntent) intent.getParcelableExtra("intent")));
                    return;
                }
                if (intExtra2 != 0) {
                    return;
                }
                OpenPgpError openPgpError2 = (OpenPgpError) intent.getParcelableExtra("error");
                if (openPgpError2 == null) {
                    message3 = null;
                } else {
                    message3 = openPgpError2.message;
                }
                PgpEngine.logError(contact.account, openPgpError2);
                if (message3 == null) {
                    message3 = "";
                }
                settableFuture2.setException(new IllegalStateException(message3));
                return;
        }
    }

    @Override // co.misazo.app.MainActivity.ThrowingTask
    public final /* synthetic */ Object run() throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        int i = this.$r8$classId;
        Object obj = this.f$1;
        // Every branch of this task uses f$0 as the activity; f$1 is cast per branch.
        MainActivity mainActivity = (MainActivity) this.f$0;
        switch (i) {
            case 4:
                // The object returned by completeNewAccount has its prefs and dek fields cast to
                // the session and string that make up the outcome.
                KeystoreStore keystoreStore = mainActivity.provisioner.completeNewAccount((ProvisioningModels$ActivationResult) obj);
                return new MainActivity$ActivationOutcome((ProvisioningModels$Session) keystoreStore.prefs, (String) keystoreStore.dek);
            case 5:
                NativeModels$ScheduledMessage scheduledMessage = (NativeModels$ScheduledMessage) obj;
                ApiClient apiClient = mainActivity.api;
                // Uri.encode escapes the id, so an id of a/b becomes a%2Fb and stays a single path
                // segment; the response is discarded.
                apiClient.request("DELETE", "/api/scheduled/" + Uri.encode(scheduledMessage.id), null);
                return null;
            case 6:
                NativeModels$Filter filter = (NativeModels$Filter) obj;
                ApiClient apiClient2 = mainActivity.api;
                apiClient2.request("DELETE", "/api/filters/" + Uri.encode(filter.id), null);
                return null;
            case 7:
                NativeModels$Alias alias = (NativeModels$Alias) obj;
                ApiClient apiClient3 = mainActivity.api;
                apiClient3.request("DELETE", "/api/aliases/" + Uri.encode(alias.id), null);
                return null;
            case 8:
                // Drafts are removed through the activity's own helper and not through a direct
                // API request.
                mainActivity.deleteDraftEverywhere(((NativeModels$DraftSummary) obj).id);
                return null;
            default:
                Intent intent = (Intent) obj;
                int i2 = MainActivity.$r8$clinit;
                // A multi-item pick arrives as clip data, and each item's URI is added in order; a
                // single pick uses getData, and an intent with neither adds nothing.
                if (intent.getClipData() != null) {
                    for (int i3 = 0; i3 < intent.getClipData().getItemCount(); i3++) {
                        Uri uri = intent.getClipData().getItemAt(i3).getUri();
                        mainActivity.addAttachmentFromUri(uri);
                    }
                } else if (intent.getData() != null) {
                    mainActivity.addAttachmentFromUri(intent.getData());
                }
                return null;
        }
    }
}
