// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sequence of BLE scans run back to back; each entry is one scan's duration in ms. */
public class SearchRequest {
    private final List<Integer> leDurations;

    private SearchRequest(List<Integer> durations) {
        leDurations = Collections.unmodifiableList(new ArrayList<>(durations));
    }

    public List<Integer> getLeDurations() { return leDurations; }

    public static class Builder {
        private final List<Integer> durations = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int durationMs, int times) {
            for (int i = 0; i < times; i++) durations.add(durationMs);
            return this;
        }

        public SearchRequest build() { return new SearchRequest(durations); }
    }
}
