package com.twilio.voice;

import java.util.Collections;
import java.util.List;

/** STAND-IN for the SDK's stats report (see {@link Voice}). */
public class StatsReport {

    private final List<LocalAudioTrackStats> local;

    StatsReport(LocalAudioTrackStats track) { local = Collections.singletonList(track); }

    public List<LocalAudioTrackStats> getLocalAudioTrackStats() { return local; }
}
