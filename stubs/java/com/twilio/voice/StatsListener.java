package com.twilio.voice;

import java.util.List;

/** STAND-IN for the SDK's stats listener (see {@link Voice}). */
public interface StatsListener {
    void onStats(List<StatsReport> statsReports);
}
