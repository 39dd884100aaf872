// Stand-in for Google Mobile Vision's MultiProcessor: a small replacement written for this
// project. A detector hands it each detection with an id; for an id not seen before it makes a
// tracker through the factory and calls the tracker's onNewItem.
package com.google.android.gms.vision;

import java.util.HashMap;
import java.util.Map;

public class MultiProcessor<T> {
    private final Factory<T> factory;
    private final Map<Integer, Tracker<T>> trackers = new HashMap<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }

    /** Called by the detector for each detected item; id is the same for the same item. */
    public void receiveDetection(int id, T item) {
        Tracker<T> tracker;
        synchronized (trackers) {
            if (trackers.containsKey(id)) {
                // Repeat detections are dropped; the real processor calls the tracker's onUpdate.
                return;
            }
            tracker = factory.create(item);
            trackers.put(id, tracker);
        }
        if (tracker != null) {
            tracker.onNewItem(id, item);
        }
    }
}
