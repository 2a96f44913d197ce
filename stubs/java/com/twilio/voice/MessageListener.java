package com.twilio.voice;

/** STAND-IN for the SDK's push listener (see {@link Voice}). */
public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
