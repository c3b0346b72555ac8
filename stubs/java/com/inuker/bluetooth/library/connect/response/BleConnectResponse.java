// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** profile holds the discovered services on Constants.REQUEST_SUCCESS and is null otherwise. */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
