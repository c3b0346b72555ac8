// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.response;

/** mtu is the MTU granted by the peer; after a failure, the one still in effect (23 until negotiated). */
public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
