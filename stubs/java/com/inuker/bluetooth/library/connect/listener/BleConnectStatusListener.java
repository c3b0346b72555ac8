// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.listener;

/** status is Constants.STATUS_CONNECTED or Constants.STATUS_DISCONNECTED; called on the main thread. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
