package com.zenrevio.stj79.util;

import com.zenrevio.stj79.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a serial port on the thread that runs it and hands every chunk received to the listener.
 * run returns once the port is closed: the next read fails and the failure goes to onRunError.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort mPort;
    private final Listener mListener;

    public interface Listener {
        /**
         * Called on the reading thread with a copy holding just the bytes received.
         */
        void onNewData(byte[] data);

        /**
         * Called on the reading thread when the loop ends because the port failed or was closed.
         */
        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (true) {
                int len = mPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (len > 0) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
