// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library;

/** Result and status codes used by this stand-in. Success is 0: BluetoothScan tests code == REQUEST_SUCCESS. */
public final class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_TIMEDOUT = -2;

    /** Values given to BleConnectStatusListener.onConnectStatusChanged. */
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;

    private Constants() {}
}
