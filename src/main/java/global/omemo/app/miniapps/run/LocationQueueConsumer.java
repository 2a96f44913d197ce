/*
 * Adapts the androidx Consumer interface so each delivered Location goes into a
 * LinkedBlockingQueue through RunLocationService.offerLocation.
 */
package global.omemo.app.miniapps.run;

import android.location.Location;

import androidx.core.util.Consumer;

import java.util.concurrent.LinkedBlockingQueue;

public final class LocationQueueConsumer implements Consumer {
    public final LinkedBlockingQueue queue;

    public LocationQueueConsumer(LinkedBlockingQueue linkedBlockingQueue) {
        this.queue = linkedBlockingQueue;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        // Any other object type throws ClassCastException here, and a null location is dropped by
        // offerLocation rather than queued.
        RunLocationService.offerLocation(this.queue, (Location) obj);
    }
}
