// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.model;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The services found by service discovery on a connection. */
public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = Collections.unmodifiableList(services);
    }

    public List<BleGattService> getServices() { return services; }

    public BleGattService getService(UUID uuid) {
        for (BleGattService s : services) if (s.getUUID().equals(uuid)) return s;
        return null;
    }

    @Override
    public String toString() { return services.toString(); }
}
