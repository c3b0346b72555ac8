// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/** onResponse reports enabling the notification; onNotify gets every changed value. Main thread. */
public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
