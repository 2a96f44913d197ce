package eu.pelnemex.conversations.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.databinding.ActivityConversationsBinding;

/**
 * The hub: the brand toolbar over the chats, and the bottom navigation to calls, contacts, apps
 * and settings.
 */
public class ConversationsActivity extends XmppActivity {

    private ActivityConversationsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_conversations);
        setSupportActionBar(binding.toolbar);
        wireBottomNav(findViewById(R.id.bottom_nav));
    }

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {}

    /** Chats is this screen; the other destinations open on top of it, so back returns here. */
    private void wireBottomNav(BottomNavigationView bar) {
        if (bar == null) return;
        bar.setSelectedItemId(R.id.nav_chats);
        bar.setOnItemSelectedListener(item -> item.getItemId() == R.id.nav_chats);
    }
}
