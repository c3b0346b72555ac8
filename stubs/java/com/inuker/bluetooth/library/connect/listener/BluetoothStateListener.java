// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.listener;

/** Told on the main thread when the adapter becomes on (true) or off (false). */
public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
