package com.twilio.voice;

/** STAND-IN for the SDK's registration error (see {@link Voice}). */
public class RegistrationException extends Exception {

    RegistrationException(String message) { super(message); }
}
