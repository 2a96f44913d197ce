package com.twilio.voice;

/** STAND-IN for the SDK's cancelled invite (see {@link Voice}). */
public class CancelledCallInvite {

    private final String callSid;

    CancelledCallInvite(String callSid) { this.callSid = callSid; }

    public String getCallSid() { return callSid; }
}
