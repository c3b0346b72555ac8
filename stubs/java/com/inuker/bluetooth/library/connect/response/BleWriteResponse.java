// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.response;

/** code is a Constants.REQUEST_* value; called on the main thread. */
public interface BleWriteResponse {
    void onResponse(int code);
}
