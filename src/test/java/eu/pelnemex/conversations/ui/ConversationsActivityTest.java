package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import co.silento.chat.R;
import co.silento.chat.Screens;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationsActivityTest {

    @Test
    public void launcherShowsTheHubWithItsBottomNavigation() throws Exception {
        final Activity launcher = Screens.launch();
        assertTrue(launcher instanceof ConversationsActivity);
        final BottomNavigationView nav = launcher.findViewById(R.id.bottom_nav);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.nav_chats, nav.getSelectedItemId());
    }
}
