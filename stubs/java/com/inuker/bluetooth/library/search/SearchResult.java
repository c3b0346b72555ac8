// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/** One advertisement seen by the LE scan. */
public class SearchResult {
    public final BluetoothDevice device;
    public final int rssi;
    private final String name;

    /** advertisedName is the local name from the scan record, used when the device has no name. */
    public SearchResult(BluetoothDevice device, int rssi, String advertisedName) {
        this.device = device;
        this.rssi = rssi;
        String n = null;
        try {
            n = device.getName();
        } catch (SecurityException ignored) {
            // no BLUETOOTH_CONNECT grant: fall back to the advertised name
        }
        if (n == null || n.isEmpty()) n = advertisedName;
        name = n == null || n.isEmpty() ? "NULL" : n;
    }

    public String getAddress() { return device.getAddress(); }

    /** The device's name, else its advertised name, else the string "NULL" (BluetoothScan skips those). */
    public String getName() { return name; }
}
