package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.pelnemex.conversations.ui.widget.RtpCircularAvatarView;
import eu.pelnemex.conversations.ui.widget.RtpWaveformView;
import eu.pelnemex.conversations.ui.widget.SurfaceViewRenderer;

/**
 * Views of the call screen: picture-in-picture pieces, the contact and call state, the ZRTP SAS
 * card, the two video renderers and the call buttons. Each is set once in the constructor.
 */
public abstract class ActivityRtpSessionBinding extends ViewDataBinding {
    @NonNull
    public final FloatingActionButton acceptCall;

    @NonNull
    public final AppBarLayout appBarLayout;

    @NonNull
    public final TextView callState;

    @NonNull
    public final RtpWaveformView callWaveform;

    @NonNull
    public final RtpCircularAvatarView contactPhoto;

    @NonNull
    public final TextView duration;

    @NonNull
    public final FloatingActionButton endCall;

    @NonNull
    public final FloatingActionButton inCallActionFarRight;

    @NonNull
    public final FloatingActionButton inCallActionLeft;

    @NonNull
    public final FloatingActionButton inCallActionRight;

    @NonNull
    public final SurfaceViewRenderer localVideo;

    @NonNull
    public final ImageView pipLocalMicOffIndicator;

    @NonNull
    public final LinearLayout pipPlaceholder;

    @NonNull
    public final ProgressBar pipWaiting;

    @NonNull
    public final ImageView pipWarning;

    @NonNull
    public final FloatingActionButton rejectCall;

    @NonNull
    public final SurfaceViewRenderer remoteVideo;

    @NonNull
    public final LinearLayout remoteVideoWrapper;

    @NonNull
    public final MaterialCardView supportWarning;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView usingAccount;

    @NonNull
    public final ImageView verified;

    @NonNull
    public final TextView with;

    @NonNull
    public final TextView withJid;

    @NonNull
    public final TextView zrtpSas;

    @NonNull
    public final MaterialCardView zrtpSasCard;

    @NonNull
    public final TextView zrtpSasLabel;

    @NonNull
    public final TextView zrtpSasVerifiedBadge;

    @NonNull
    public final MaterialButton zrtpSasVerify;

    public ActivityRtpSessionBinding(DataBindingComponent _bindingComponent, View _root
        , FloatingActionButton acceptCall
        , AppBarLayout appBarLayout
        , TextView callState
        , RtpWaveformView callWaveform
        , RtpCircularAvatarView contactPhoto
        , TextView duration
        , FloatingActionButton endCall
        , FloatingActionButton inCallActionFarRight
        , FloatingActionButton inCallActionLeft
        , FloatingActionButton inCallActionRight
        , SurfaceViewRenderer localVideo
        , ImageView pipLocalMicOffIndicator
        , LinearLayout pipPlaceholder
        , ProgressBar pipWaiting
        , ImageView pipWarning
        , FloatingActionButton rejectCall
        , SurfaceViewRenderer remoteVideo
        , LinearLayout remoteVideoWrapper
        , MaterialCardView supportWarning
        , MaterialToolbar toolbar
        , TextView usingAccount
        , ImageView verified
        , TextView with
        , TextView withJid
        , TextView zrtpSas
        , MaterialCardView zrtpSasCard
        , TextView zrtpSasLabel
        , TextView zrtpSasVerifiedBadge
        , MaterialButton zrtpSasVerify) {
        super(_bindingComponent, _root, 0);
        this.acceptCall = acceptCall;
        this.appBarLayout = appBarLayout;
        this.callState = callState;
        this.callWaveform = callWaveform;
        this.contactPhoto = contactPhoto;
        this.duration = duration;
        this.endCall = endCall;
        this.inCallActionFarRight = inCallActionFarRight;
        this.inCallActionLeft = inCallActionLeft;
        this.inCallActionRight = inCallActionRight;
        this.localVideo = localVideo;
        this.pipLocalMicOffIndicator = pipLocalMicOffIndicator;
        this.pipPlaceholder = pipPlaceholder;
        this.pipWaiting = pipWaiting;
        this.pipWarning = pipWarning;
        this.rejectCall = rejectCall;
        this.remoteVideo = remoteVideo;
        this.remoteVideoWrapper = remoteVideoWrapper;
        this.supportWarning = supportWarning;
        this.toolbar = toolbar;
        this.usingAccount = usingAccount;
        this.verified = verified;
        this.with = with;
        this.withJid = withJid;
        this.zrtpSas = zrtpSas;
        this.zrtpSasCard = zrtpSasCard;
        this.zrtpSasLabel = zrtpSasLabel;
        this.zrtpSasVerifiedBadge = zrtpSasVerifiedBadge;
        this.zrtpSasVerify = zrtpSasVerify;
    }
}
