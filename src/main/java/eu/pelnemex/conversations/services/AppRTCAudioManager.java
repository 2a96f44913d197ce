package eu.pelnemex.conversations.services;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes a real-time session's audio: communication mode while it runs, on the default device
 * (loudspeaker or earpiece); stop() gives back the mode and speaker setting it found.
 */
public class AppRTCAudioManager {

    private final AudioManager audioManager;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphone;

    public AppRTCAudioManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (running) return;
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setDefaultAudioDevice(CallIntegration.AudioDevice device) {
        if (running) audioManager.setSpeakerphoneOn(device == CallIntegration.AudioDevice.SPEAKER_PHONE);
    }

    public void stop() {
        if (!running) return;
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
    }
}
