package com.twilio.voice;

/** STAND-IN for the SDK's registration listener (see {@link Voice}). */
public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);
    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
