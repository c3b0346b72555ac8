package com.zenrevio.stj79.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Driver for a device with a single serial port on interface 0: data moves over that interface's
 * bulk endpoints and the line settings are sent as a CDC SET_LINE_CODING request.
 */
public class CdcSerialDriver implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcSerialPort implements UsbSerialPort {
        /**
         * bmRequestType host-to-device, class, interface; bRequest SET_LINE_CODING.
         */
        private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
        private static final int SET_LINE_CODING = 0x20;

        /**
         * Set by open and cleared by close. read and write take a local copy, so a close from
         * another thread makes the next call fail with IOException instead of a null pointer.
         */
        private volatile UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        /**
         * Reads go through one request on the IN endpoint, asking for one packet (the endpoint's
         * max packet size). A request that timed out stays queued, and the bytes it gets later are
         * kept for the next read. mReadBuffer holds the bytes of a completed request not yet
         * handed out (read mode); only the reading thread touches these after open.
         */
        private UsbRequest mReadRequest;
        private ByteBuffer mReadBuffer;
        private boolean mReadQueued;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("no connection to the device");
            if (mConnection != null) throw new IOException("port already open");
            mInterface = mDevice.getInterface(0);
            if (!connection.claimInterface(mInterface, true)) {
                throw new IOException("could not claim interface 0");
            }
            // When several bulk endpoints match, the last IN and the last OUT are kept, as
            // MainActivity does for its own writes.
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mInterface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mWriteEndpoint = ep;
                    }
                }
            }
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, mReadEndpoint)) {
                connection.releaseInterface(mInterface);
                throw new IOException("could not set up reading");
            }
            mReadRequest = request;
            mReadBuffer = ByteBuffer.allocate(mReadEndpoint.getMaxPacketSize());
            mReadBuffer.flip();
            mReadQueued = false;
            mConnection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            UsbDeviceConnection connection = requireOpenConnection();
            // CDC bCharFormat: 0 is 1 stop bit, 1 is 1.5 and 2 is 2. The app stores 1.5 as 3.
            byte charFormat;
            switch (stopBits) {
                case 1:
                    charFormat = 0;
                    break;
                case 3:
                    charFormat = 1;
                    break;
                case 2:
                    charFormat = 2;
                    break;
                default:
                    throw new IllegalArgumentException("bad stop bits: " + stopBits);
            }
            // dwDTERate little-endian, bCharFormat, bParityType (same order as the app's parity
            // index), bDataBits.
            byte[] lineCoding = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    charFormat,
                    (byte) parity,
                    (byte) dataBits
            };
            int len = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    mInterface.getId(), lineCoding, lineCoding.length, 1000);
            if (len < 0) throw new IOException("SET_LINE_CODING failed");
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = requireOpenConnection();
            int len = connection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (len < 0) throw new IOException("bulk write failed");
            return len;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbDeviceConnection connection = requireOpenConnection();
            if (!mReadQueued && !mReadBuffer.hasRemaining()) {
                mReadBuffer.clear();
                // queue(ByteBuffer, int) is there from API 12; on completion the buffer's position
                // is the number of bytes received.
                if (!mReadRequest.queue(mReadBuffer, mReadBuffer.capacity())) {
                    throw new IOException("read request failed");
                }
                mReadQueued = true;
            }
            if (mReadQueued) {
                UsbRequest done;
                // Before API 26 requestWait has no timeout: the read waits for data or the close.
                try {
                    done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? connection.requestWait(timeoutMillis) : connection.requestWait();
                } catch (TimeoutException e) {
                    return 0;
                }
                // null when the connection failed or was closed
                if (done != mReadRequest) throw new IOException("read failed");
                mReadQueued = false;
                mReadBuffer.flip();
            }
            int len = Math.min(mReadBuffer.remaining(), dest.length);
            mReadBuffer.get(dest, 0, len);
            return len;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) throw new IOException("port not open");
            mConnection = null;
            // A read waiting on the request ends; the next one finds the port closed.
            mReadRequest.cancel();
            connection.releaseInterface(mInterface);
            connection.close();
            mReadRequest.close();
        }

        private UsbDeviceConnection requireOpenConnection() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) throw new IOException("port not open");
            return connection;
        }
    }
}
