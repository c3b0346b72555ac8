// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.model;

import java.util.UUID;

/** A discovered characteristic: its UUID and BluetoothGattCharacteristic property bits. */
public class BleGattCharacter {
    private final UUID uuid;
    private final int property;

    public BleGattCharacter(UUID uuid, int property) {
        this.uuid = uuid;
        this.property = property;
    }

    public UUID getUuid() { return uuid; }

    public int getProperty() { return property; }
}
