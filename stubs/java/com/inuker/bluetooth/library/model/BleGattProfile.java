// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.model;

import java.util.Collections;
import java.util.List;

/** The services found by service discovery on a connection. */
public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = Collections.unmodifiableList(services);
    }

    public List<BleGattService> getServices() { return services; }
}
