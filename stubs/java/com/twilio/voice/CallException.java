package com.twilio.voice;

/** STAND-IN for the SDK's call error (see {@link Voice}). */
public class CallException extends Exception {

    CallException(String message) { super(message); }
}
