/*
 * Routes many unrelated callback interfaces through one object: the constructor stores an integer
 * id and one target, and each interface method casts f$0 to the type it expects, switching on
 * $r8$classId where one method serves several ids. Most methods forward straight to a static
 * handler on an activity. The rest hold their own logic: creating objects for Gson, opening a
 * framework SQLite helper, loading accounts with timing, picking the image for the crop screen,
 * accepting IME content, validating a JID preference and queuing ZRTP frames. A method reached
 * with a target of another type throws ClassCastException at its cast.
 */
package com.google.android.material.button;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar$OnMenuItemClickListener;
import androidx.core.view.ContentInfoCompat$BuilderCompat;
import androidx.core.view.ContentInfoCompat$Compat31Impl;
import androidx.core.view.ContentInfoCompat$CompatImpl;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat$OnCommitContentListener;
import androidx.core.view.inputmethod.InputContentInfoCompat$InputContentInfoCompatImpl;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.Preference$OnPreferenceChangeListener;
import androidx.room.ObservedTableVersions;
import androidx.room.migration.AutoMigrationSpec$_CC;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper$Configuration;
import androidx.sqlite.db.SupportSQLiteOpenHelper$Factory;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import co.silento.chat.R;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageIntentChooser;
import com.canhub.cropper.CropImageView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.chip.ChipGroup$OnCheckedStateChangeListener;
import com.google.android.material.navigation.NavigationBarView$OnItemSelectedListener;
import com.google.common.base.Ascii;
import com.google.common.base.CharMatcher$FastMatcher;
import com.google.common.base.Function;
import com.google.common.base.JdkPattern;
import com.google.common.base.Splitter;
import com.google.common.base.Splitter$1;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps$EntryTransformer;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.AbstractExecutionThreadService$1;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.Conversations;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.fragment.settings.UpSettingsFragment;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.zrtp.ZrtpController;

import global.omemo.app.fleet.FleetTrackerActivity;
import global.omemo.app.miniapps.crypto.sentinel.SentinelShellActivity;
import global.omemo.app.miniapps.esim.EsimActivity;
import global.omemo.app.miniapps.esim.EsimInstaller;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.sports.SportsActivity;
import global.omemo.app.miniapps.sports.SportsEventDetailActivity;
import global.omemo.app.miniapps.stocks.StocksActivity;
import global.omemo.app.miniapps.stocks.WatchlistDetailActivity;
import global.omemo.app.miniapps.vpn.VpnActivity;
import global.omemo.app.updater.UpdateChecker;
import global.omemo.app.updater.UpdateChecker$$ExternalSyntheticLambda2;
import global.omemo.app.updater.UpdaterClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import kotlin.ExceptionsKt;

import okhttp3.ConnectionPool;
import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda0;

import okio.PriorityQueue;

import org.webrtc.ZrtpNativeBridge;

import retrofit2.Utils$$ExternalSyntheticBUOutline0;

// Shared callback class; $r8$classId selects which callback f$0 is serving.
public final class MaterialButton$$ExternalSyntheticLambda0 implements InputConnectionCompat$OnCommitContentListener, SupportSQLiteOpenHelper$Factory, ActivityResultCallback, Maps$EntryTransformer, Supplier, ObjectConstructor, Preference$OnPreferenceChangeListener, ZrtpNativeBridge.Listener, OperationalMapController.PointClickListener, NavigationBarView$OnItemSelectedListener, EsimInstaller.StateCallback, ChipGroup$OnCheckedStateChangeListener, Toolbar$OnMenuItemClickListener, UpdaterClient.ProgressCallback {
    /**
     * Chooses the branch in methods that switch; methods without a switch ignore it and rely on
     * the caller pairing the right target with the instance.
     */
    public final int $r8$classId;
    /**
     * The single captured object; its runtime type must match the cast made by whichever interface
     * method is called.
     */
    public final Object f$0;

    public MaterialButton$$ExternalSyntheticLambda0(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    /**
     * Builds an instance for Gson: id 9 calls a stored no-argument constructor, and any other id
     * allocates the stored Class through UnsafeAllocator, which skips constructors; failures go to
     * the outline helper with a message naming the constructor or type.
     */
    @Override // com.google.gson.internal.ObjectConstructor
    public Object construct() {
        Object instance = null;
        switch (this.$r8$classId) {
            case 9:
                Constructor<?> constructor = (Constructor) this.f$0;
                try {
                    // Passing null as the varargs array calls the constructor with no arguments.
                    instance = constructor.newInstance(null);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // The reflective wrapper is unwrapped so the reported cause is the exception
                    // the constructor itself threw.
                    Utils$$ExternalSyntheticBUOutline0.m("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    ExceptionsKt recordHelper = ReflectionHelper.RECORD_HELPER;
                    Utils$$ExternalSyntheticBUOutline0.m("Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
                }
                return instance;
            default:
                Class type = (Class) this.f$0;
                try {
                    instance = UnsafeAllocator.INSTANCE.newInstance(type);
                } catch (Exception e) {
                    Utils$$ExternalSyntheticBUOutline0.m(AutoMigrationSpec$_CC.m("Unable to create instance of ", type, ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem."), e);
                }
                return instance;
        }
    }

    /**
     * Ignores $r8$classId and treats f$0 as the Context used to open the database.
     */
    @Override // androidx.sqlite.db.SupportSQLiteOpenHelper.Factory
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper$Configuration configuration) {
        Context context = (Context) this.f$0;
        String str = configuration.name;
        PriorityQueue callback = configuration.callback;
        // getClass() on a null callback throws NullPointerException, so a missing callback fails
        // here before any helper is built.
        callback.getClass();
        // Only a name that is neither null nor empty reaches the helper; an empty string is
        // handled like null.
        if (str != null) {
            if (str.length() != 0) {
                return new FrameworkSQLiteOpenHelper(context, str, callback, true, true);
            }
        }
        // Reached for a null or empty name; if the helper returns, this method then returns null.
        _UtilJvmKt$$ExternalSyntheticLambda0.m$1("Must set a non-null database name to a configuration that uses the no backup directory.");
        return null;
    }

    /**
     * Id 8 reads the service name from the AbstractExecutionThreadService that encloses the stored
     * anonymous instance; other ids load accounts from the database.
     */
    @Override // com.google.common.base.Supplier
    public Object get() {
        switch (this.$r8$classId) {
            case 8:
                return ((AbstractExecutionThreadService) ((AbstractExecutionThreadService$1) this.f$0).this$0).serviceName();
            default:
                Conversations conversations = (Conversations) this.f$0;
                Context context = Conversations.CONTEXT;
                // The stopwatch starts before the query and stops after it, so the logged time
                // covers only getAccountWithOptions.
                Stopwatch createStarted = Stopwatch.createStarted();
                Set accountWithOptions = DatabaseBackend.getInstance(conversations).getAccountWithOptions();
                String str = Config.LOGTAG;
                createStarted.stop();
                // Stopwatch.toString renders the elapsed time with its unit, for example "12.34
                // ms".
                Log.d(str, "fetching accounts from database in " + createStarted);
                return accountWithOptions;
        }
    }

    /**
     * Supplies the splitting strategy for a Splitter: id 5 matches single characters with the
     * stored fast matcher, and other ids run the stored pattern's regex matcher over the input;
     * the last Splitter$1 argument is 0 for the first and 1 for the second.
     */
    public Iterator iterator(Splitter splitter, CharSequence charSequence) {
        switch (this.$r8$classId) {
            case 5:
                CharMatcher$FastMatcher fastMatcher = (CharMatcher$FastMatcher) this.f$0;
                return new Splitter$1(splitter, charSequence, fastMatcher, 0);
            default:
                JdkPattern jdkPattern = (JdkPattern) this.f$0;
                // A fresh matcher is made on each call, so every iterator keeps its own matching
                // state.
                ConnectionPool matcherHolder = new ConnectionPool(jdkPattern.pattern.matcher(charSequence));
                return new Splitter$1(splitter, charSequence, matcherHolder, 1);
        }
    }

    /**
     * Id 3 handles the image picker result for the crop screen; any other id hands the result to
     * the VPN screen's static handler.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        Uri uri;
        switch (this.$r8$classId) {
            case 3:
                CropImageIntentChooser cropImageIntentChooser = (CropImageIntentChooser) this.f$0;
                ActivityResult result = (ActivityResult) obj;
                CropImageActivity cropImageActivity = (CropImageActivity) cropImageIntentChooser.callback.versions;
                result.getClass();
                // Any result code other than -1 cancels the crop, and nothing else in the result
                // is read.
                if (result.resultCode != -1) {
                    cropImageActivity.setResultCancel();
                    return;
                }
                Intent intent = result.data;
                // Fall back to the camera output when the result carries no image
                if (intent == null || (uri = intent.getData()) == null) {
                    uri = cropImageIntentChooser.cameraImgUri;
                }
                // Cancels when neither the returned intent nor the stored camera URI gives an
                // image.
                if (uri == null) {
                    cropImageActivity.setResultCancel();
                    return;
                }
                // The URI is stored even when the view is not yet present, so the crop screen
                // still holds the chosen image.
                cropImageActivity.cropImageUri = uri;
                CropImageView cropImageView = cropImageActivity.cropImageView;
                if (cropImageView != null) {
                    cropImageView.setImageUriAsync(uri);
                    return;
                }
                return;
            default:
                VpnActivity.$r8$lambda$J_X9fgHBoXluSdsdx_sXUQ08M0Y((VpnActivity) this.f$0, (ActivityResult) obj);
                return;
        }
    }

    /**
     * Forwards the group and its checked ids unchanged to the sports screen's handler.
     */
    @Override // com.google.android.material.chip.ChipGroup.OnCheckedStateChangeListener
    public void onCheckedChanged(ChipGroup group, ArrayList checkedIds) {
        SportsActivity.$r8$lambda$wvBifzh686LIprDDxbTrIqswq6k((SportsActivity) this.f$0, group, checkedIds);
    }

    /**
     * Turns an IME commit into a receive-content request on the stored edit text; true means the
     * view consumed all of it.
     */
    @Override // androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener
    public boolean onCommitContent(ObservedTableVersions observedTableVersions, int flags, Bundle bundle) {
        AppCompatEditText editText = (AppCompatEditText) this.f$0;
        // On API 25 and later, when the low flag bit is set, read permission is requested first,
        // and failing to get it rejects the content.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((InputContentInfoCompat$InputContentInfoCompatImpl) observedTableVersions.versions).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable inputContentInfo = (Parcelable) ((InputContentInfoCompat$InputContentInfoCompatImpl) observedTableVersions.versions).getInputContentInfo();
            // The caller's bundle is copied rather than changed, and a new one is made when none
            // is given, before the content info is added.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        InputContentInfoCompat$InputContentInfoCompatImpl contentInfoImpl = (InputContentInfoCompat$InputContentInfoCompatImpl) observedTableVersions.versions;
        ClipData clipData = new ClipData(contentInfoImpl.getDescription(), new ClipData.Item(contentInfoImpl.getContentUri()));
        ContentInfoCompat$BuilderCompat builder;
        // API 31 and later use the platform-backed builder; older versions fill the compat
        // builder's fields directly, both with source value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentInfoCompat$Compat31Impl(clipData, 2);
        } else {
            ContentInfoCompat$CompatImpl compatImpl = new ContentInfoCompat$CompatImpl();
            builder = compatImpl;
            compatImpl.mClip = clipData;
            compatImpl.mSource = 2;
        }
        builder.setLinkUri(contentInfoImpl.getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns the part the view did not consume, so null means
        // everything was accepted.
        return ViewCompat.performReceiveContent(editText, builder.build()) == null;
    }

    /**
     * Frames arriving after the controller is closed are dropped without logging.
     */
    @Override // org.webrtc.ZrtpNativeBridge.Listener
    public void onFrame(byte[] data) {
        ZrtpController zrtpController = (ZrtpController) this.f$0;
        if (zrtpController.closed) {
            return;
        }
        Log.d(Config.LOGTAG, "ZrtpController.onIncomingFrame: " + data.length + "B");
        // The frame is handed to the controller's scheduler with action id 5 rather than handled
        // inside this callback.
        zrtpController.scheduler.execute(new UpdateChecker$$ExternalSyntheticLambda2(zrtpController, 5, data));
    }

    /**
     * Id 20 routes the menu click to the sports event detail screen and every other id to the
     * watchlist detail screen; the handler's own result is returned.
     */
    @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.$r8$classId) {
            case 20:
                return SportsEventDetailActivity.$r8$lambda$2fZBxK_ljf6PLUj_pboz5OWWUik((SportsEventDetailActivity) this.f$0, menuItem);
            default:
                return WatchlistDetailActivity.$r8$lambda$G0p_G16cLpkxFabSqCXlnSktNR0((WatchlistDetailActivity) this.f$0, menuItem);
        }
    }

    /**
     * Id 16 sends the selected item to the sentinel shell screen and others to the stocks screen;
     * the returned flag decides whether the item shows as selected.
     */
    @Override // com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (this.$r8$classId) {
            case 16:
                return SentinelShellActivity.$r8$lambda$Xh6YFaCrjt7DaJ4gPGrmLKcrqdI((SentinelShellActivity) this.f$0, menuItem);
            default:
                return StocksActivity.$r8$lambda$5AQKg_YXmSRgdPHca34Ym9OFwpY((StocksActivity) this.f$0, menuItem);
        }
    }

    /**
     * Passes the tapped point's summary text to the fleet tracker screen.
     */
    @Override // global.omemo.app.miniapps.shared.OperationalMapController.PointClickListener
    public void onPointClick(String summary) {
        FleetTrackerActivity.$r8$lambda$uDX28WsErNFNDczmmpAcT04uMGw((FleetTrackerActivity) this.f$0, summary);
    }

    /**
     * Accepts the new value only when it is a non-empty string that parses as a bare JID and whose
     * URI scheme is not http or https; every other case shows the invalid JID toast and returns
     * false, so the preference keeps its old value.
     */
    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object obj) {
        Fragment upSettingsFragment = (UpSettingsFragment) this.f$0;
        // Accept only a bare JID that is not an http(s) URL
        if (obj instanceof String) {
            String str = (String) obj;
            if (!Ascii.stringIsNullOrEmpty(str)) {
                boolean notBareJid = true;
                // A parse failure leaves notBareJid true, so unparseable input is rejected like a
                // JID that carries a resource.
                try {
                    notBareJid = !Jid.ofUserInput(str).isBareJid();
                } catch (IllegalArgumentException ignored) {
                }
                if (!notBareJid) {
                    boolean isWebUrl = false;
                    // Input that is not a valid URI leaves isWebUrl false and is accepted, since
                    // it already passed the JID check.
                    try {
                        URI uri = new URI(str);
                        isWebUrl = Arrays.asList("http", "https").contains(uri.getScheme());
                    } catch (URISyntaxException ignored) {
                    }
                    if (!isWebUrl) {
                        return true;
                    }
                }
            }
        }
        Toast.makeText(upSettingsFragment.requireActivity(), R.string.invalid_jid, 1).show();
        return false;
    }

    /**
     * Relays download progress unchanged to the stored install-progress object.
     */
    @Override // global.omemo.app.updater.UpdaterClient.ProgressCallback
    public void onProgress(long bytesDone, long bytesTotal) {
        ((UpdateChecker.InstallProgress) this.f$0).onProgress(bytesDone, bytesTotal);
    }

    /**
     * Forwards each install result to the eSIM screen's handler.
     */
    @Override // global.omemo.app.miniapps.esim.EsimInstaller.StateCallback
    public void onState(EsimInstaller.InstallResult result) {
        EsimActivity.$r8$lambda$VUFx5cSUkIfUopKzXz6LPyVQQo8((EsimActivity) this.f$0, result);
    }

    /**
     * The key is ignored and only the value goes through the stored function, so each entry keeps
     * its key with a transformed value.
     */
    @Override // com.google.common.collect.Maps.EntryTransformer
    public Object transformEntry(Object key, Object value) {
        return ((Function) this.f$0).apply(value);
    }
}
