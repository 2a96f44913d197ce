/*
 * Hosts the settings screens in a single fragment container. It shows the notification settings
 * when the launching intent carries exactly the notification-preferences category, and the main
 * settings otherwise. Backend connection is forwarded to the hosted fragment when that fragment is
 * an XmppPreferenceFragment. A back button and a bottom navigation bar are looked up by resource
 * name at runtime and wired only when the layout defines them, so layouts lacking either still
 * work.
 */
package eu.pelnemex.conversations.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableSet;

import eu.pelnemex.conversations.databinding.ActivitySettingsBinding;
import eu.pelnemex.conversations.ui.Activities;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.fragment.settings.MainSettingsFragment;
import eu.pelnemex.conversations.ui.fragment.settings.NotificationsSettingsFragment;
import eu.pelnemex.conversations.ui.fragment.settings.XmppPreferenceFragment;
import eu.pelnemex.conversations.utils.BrandingHelpers;

import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.AppsActivity;

import java.util.Collections;
import java.util.Set;

public class SettingsActivity extends XmppActivity {
    @Override
    public void onBackendConnected() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Other fragment types get no backend callback.
        if (fragment instanceof XmppPreferenceFragment) {
            ((XmppPreferenceFragment) fragment).onBackendConnected();
        }
    }

    /**
     * Deliberately empty; this screen keeps nothing in sync with backend refreshes.
     */
    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceFragmentCompat fragment;
        super.onCreate(savedInstanceState);
        ActivitySettingsBinding settingsBinding = (ActivitySettingsBinding) DataBindingUtil.setContentView(this, R.layout.activity_settings);
        setSupportActionBar(settingsBinding.materialToolbar);
        View settingsRoot = settingsBinding.getRoot();
        Activities.setStatusAndNavigationBarColors(this, settingsRoot);
        Intent intent = getIntent();
        // Intent.getCategories() returns null when there are no categories; null never equals the
        // set below, so such intents get the main settings.
        Set<String> categories = intent == null ? Collections.EMPTY_SET : intent.getCategories();
        String notification_preference = "android.intent.category.NOTIFICATION_PREFERENCES";
        // Set equality requires exactly this one category; an intent carrying it plus any other
        // category falls back to the main settings.
        if (ImmutableSet.of(notification_preference).equals(categories)) {
            fragment = new NotificationsSettingsFragment();
        } else {
            fragment = new MainSettingsFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the previous fragment, so replacing only
        // an empty container keeps restored state from being discarded.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
        
        // Set up custom back button
        View.OnClickListener backListener = v -> {
            // With an empty back stack the activity closes; otherwise popBackStack(null, 0) pops
            // only the top entry, one level up.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                finish();
            } else {
                fragmentManager.popBackStack(null, 0);
            }
        };
        // getIdentifier returns 0 when no id of that name exists; if no view is found, the toolbar
        // navigation icon gets the same listener instead.
        int backButtonId = getResources().getIdentifier("back_button", "id", getPackageName());
        View backButton = settingsRoot.findViewById(backButtonId);
        if (backButton != null) {
            backButton.setOnClickListener(backListener);
        } else {
            // Fallback to toolbar navigation
            settingsBinding.materialToolbar.setNavigationOnClickListener(backListener);
        }
        
        // Handle bottom navigation if present
        int bottomNavId = getResources().getIdentifier("bottom_nav", "id", getPackageName());
        // 0 means the layout defines no bottom navigation, so nothing below applies.
        if (bottomNavId == 0) return;
        
        BottomNavigationView bottomNav = findViewById(bottomNavId);
        if (bottomNav == null) return;
        
        // Hide the Apps tab when no mini app is enabled
        int appsTabId = getResources().getIdentifier("nav_apps", "id", getPackageName());
        boolean showApps = BrandingHelpers.anyMiniAppEnabled(this);
        // appsTabId is 0 when the menu has no apps tab, in which case hiding is skipped.
        if (appsTabId != 0 && !showApps) {
            MenuItem appsTabItem = bottomNav.getMenu().findItem(appsTabId);
            if (appsTabItem != null) {
                appsTabItem.setVisible(false);
            }
        }
        
        // Set the settings tab as selected
        int settingsTabId = getResources().getIdentifier("nav_settings", "id", getPackageName());
        if (settingsTabId != 0) {
            bottomNav.setSelectedItemId(settingsTabId);
        }
        
        // Switch screens from the bottom navigation
        int chatsTabId = getResources().getIdentifier("nav_chats", "id", getPackageName());
        int callsTabId = getResources().getIdentifier("nav_calls", "id", getPackageName());
        int contactsTabId = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        
        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            // Reselecting the settings tab returns true and keeps it selected without starting
            // anything.
            if (itemId == settingsTabId) return true;
            // Chats brings an existing ConversationsActivity to the front and closes settings;
            // calls, apps and contacts start on top and leave settings in the back stack.
            if (itemId == chatsTabId) {
                startActivity(new Intent(this, ConversationsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            } else if (itemId == callsTabId) {
                startActivity(new Intent(this, CallHistoryActivity.class));
            } else if (itemId == appsTabId) {
                startActivity(new Intent(this, AppsActivity.class));
            } else if (itemId == contactsTabId) {
                startActivity(new Intent(this, StartConversationActivity.class));
            }
            // Returning false rejects the selection, so the settings tab stays highlighted when
            // the user returns here.
            return false;
        });
    }
}
