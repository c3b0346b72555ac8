// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.model;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A discovered service and its characteristics. */
public class BleGattService {
    private final UUID uuid;
    private final List<BleGattCharacter> characters;

    public BleGattService(UUID uuid, List<BleGattCharacter> characters) {
        this.uuid = uuid;
        this.characters = Collections.unmodifiableList(characters);
    }

    public UUID getUUID() { return uuid; }

    public List<BleGattCharacter> getCharacters() { return characters; }
}
