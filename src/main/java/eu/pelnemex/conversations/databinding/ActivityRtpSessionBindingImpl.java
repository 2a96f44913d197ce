/*
 * Looks up the views of the RTP session layout by id once, at construction, and hands 29 of them
 * to the superclass as typed fields. mapBindings fills a 35-slot array whose indices come from
 * sViewsWithIds, and the private constructor casts each slot to its widget type. Afterwards the
 * only state is a long dirty flag under this object's lock. invalidateAll sets it, and
 * executeBindings clears it without updating any view.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivityRtpSessionBindingImpl extends ActivityRtpSessionBinding  {

    /**
     * The zrtp_sas group is not numbered in declaration order: zrtp_sas_verify is 19, zrtp_sas is
     * 20 and zrtp_sas_verified_badge is 21. Anything reading the array must use these numbers, not
     * the order of the put calls.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.pip_placeholder, 1);
        sViewsWithIds.put(R.id.pip_waiting, 2);
        sViewsWithIds.put(R.id.pip_warning, 3);
        sViewsWithIds.put(R.id.app_bar_layout, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.secure_call_badge, 6);
        sViewsWithIds.put(R.id.call_content, 7);
        sViewsWithIds.put(R.id.support_warning, 8);
        sViewsWithIds.put(R.id.no_support_av_icon, 9);
        sViewsWithIds.put(R.id.contact_photo, 10);
        sViewsWithIds.put(R.id.with, 11);
        sViewsWithIds.put(R.id.with_jid, 12);
        sViewsWithIds.put(R.id.call_state, 13);
        sViewsWithIds.put(R.id.duration, 14);
        sViewsWithIds.put(R.id.call_waveform, 15);
        sViewsWithIds.put(R.id.zrtp_sas_card, 16);
        sViewsWithIds.put(R.id.zrtp_sas_icon, 17);
        sViewsWithIds.put(R.id.zrtp_sas_label, 18);
        sViewsWithIds.put(R.id.zrtp_sas_verified_badge, 21);
        sViewsWithIds.put(R.id.zrtp_sas, 20);
        sViewsWithIds.put(R.id.zrtp_sas_verify, 19);
        sViewsWithIds.put(R.id.remote_video_wrapper, 22);
        sViewsWithIds.put(R.id.remote_video, 23);
        sViewsWithIds.put(R.id.local_video, 24);
        sViewsWithIds.put(R.id.verified, 25);
        sViewsWithIds.put(R.id.pip_local_mic_off_indicator, 26);
        sViewsWithIds.put(R.id.button_row, 27);
        sViewsWithIds.put(R.id.reject_call, 28);
        sViewsWithIds.put(R.id.accept_call, 29);
        sViewsWithIds.put(R.id.in_call_action_left, 30);
        sViewsWithIds.put(R.id.end_call, 31);
        sViewsWithIds.put(R.id.in_call_action_right, 32);
        sViewsWithIds.put(R.id.in_call_action_far_right, 33);
        sViewsWithIds.put(R.id.using_account, 34);
    }

    public ActivityRtpSessionBindingImpl(@NonNull View root) {
        // 35 slots cover the root at 0 plus the highest index, using_account at 34. Adding an id
        // needs both a new entry and a larger count.
        this(root, mapBindings(null, root, 35, null, sViewsWithIds));
    }
    private ActivityRtpSessionBindingImpl(View root, Object[] bindings) {
        // Arguments follow the superclass constructor order, so slot numbers jump around:
        // accept_call is bindings[29], app_bar_layout bindings[4] and end_call bindings[31]. The
        // two SurfaceViewRenderer slots, local_video 24 and remote_video 23, differ only by index,
        // as do the six FloatingActionButton slots 28 to 33. Swapping any of these would compile
        // yet bind a field to the wrong view.
        super(null, root
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[29]
            , (com.google.android.material.appbar.AppBarLayout) bindings[4]
            , (android.widget.TextView) bindings[13]
            , (eu.pelnemex.conversations.ui.widget.RtpWaveformView) bindings[15]
            , (eu.pelnemex.conversations.ui.widget.RtpCircularAvatarView) bindings[10]
            , (android.widget.TextView) bindings[14]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[31]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[33]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[30]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[32]
            , (eu.pelnemex.conversations.ui.widget.SurfaceViewRenderer) bindings[24]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[28]
            , (eu.pelnemex.conversations.ui.widget.SurfaceViewRenderer) bindings[23]
            , (android.widget.LinearLayout) bindings[22]
            , (com.google.android.material.card.MaterialCardView) bindings[8]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[5]
            , (android.widget.TextView) bindings[34]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[20]
            , (com.google.android.material.card.MaterialCardView) bindings[16]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[21]
            , (com.google.android.material.button.MaterialButton) bindings[19]
            );
        ((android.widget.RelativeLayout) bindings[0]).setTag(null);
        // Stores this binding as the root's tag once the RelativeLayout in slot 0 has had its own
        // tag cleared.
        setRootTag(root);
        // The field initializer has already run by this point, so invalidateAll overwrites the
        // all-ones value with 1 and schedules a pass.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Nonzero means pending. No child bindings are consulted, so the flag alone decides.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every variable id is accepted and its value discarded, and true is returned regardless.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    /**
     * No field is observed, so the empty switch matches nothing and returning false requests no
     * rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * Zeroing the flag is the whole pass; no view is written.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
