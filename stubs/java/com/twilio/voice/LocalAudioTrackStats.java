package com.twilio.voice;

/** STAND-IN for the SDK's local audio track stats (see {@link Voice}). */
public class LocalAudioTrackStats {

    public final int audioLevel;

    LocalAudioTrackStats(int audioLevel) { this.audioLevel = audioLevel; }
}
