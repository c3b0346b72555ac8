package com.zenrevio.stj79.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device. The port is used between open and close; any call on a port
 * that is not open throws IOException.
 */
public interface UsbSerialPort {

    /**
     * Claims the port's interface on the given connection. The connection stays owned by the
     * caller until close, which closes it.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * dataBits is 5 to 8. stopBits is 1, 2, or 3 for 1.5. parity is 0 none, 1 odd, 2 even,
     * 3 mark, 4 space (the order of USBSacn's parity list).
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Returns the number of bytes written.
     */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Returns the number of bytes read into dest, 0 when nothing arrived before the timeout.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Releases the interface and closes the connection given to open.
     */
    void close() throws IOException;
}
