/*
 * Exposes the start-conversation screen's speed-dial button, ViewPager, TabLayout and toolbar as
 * final fields, set once by the constructor from views a subclass supplies. It passes 0 as the
 * local field count, so no observable data is tracked.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.leinardi.android.speeddial.SpeedDialView;

public abstract class ActivityStartConversationBinding extends ViewDataBinding {
    public final SpeedDialView speedDial;
    public final ViewPager startConversationViewPager;
    public final TabLayout tabLayout;
    public final MaterialToolbar toolbar;

    public ActivityStartConversationBinding(DataBindingComponent bindingComponent, View root
        , SpeedDialView speedDial
        , ViewPager startConversationViewPager
        , TabLayout tabLayout
        , MaterialToolbar toolbar
        ) {
        // Java requires the super call first; the four assignments follow it, so each field is set
        // before the constructor returns.
        super(bindingComponent, root, 0);
        this.speedDial = speedDial;
        this.startConversationViewPager = startConversationViewPager;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
    }

}
