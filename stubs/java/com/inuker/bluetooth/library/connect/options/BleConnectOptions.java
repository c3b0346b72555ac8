// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.connect.options;

/** retry = extra attempts after a failed one; timeout = ms allowed per attempt (connect + discovery). */
public class BleConnectOptions {
    private final int connectRetry;
    private final int connectTimeout;

    private BleConnectOptions(Builder b) {
        connectRetry = Math.max(0, b.connectRetry);
        connectTimeout = b.connectTimeout > 0 ? b.connectTimeout : 30000;
    }

    public int getConnectRetry() { return connectRetry; }

    public int getConnectTimeout() { return connectTimeout; }

    public static class Builder {
        private int connectRetry = 0;
        private int connectTimeout = 30000;

        public Builder setConnectRetry(int retry) { connectRetry = retry; return this; }

        public Builder setConnectTimeout(int timeoutMs) { connectTimeout = timeoutMs; return this; }

        public BleConnectOptions build() { return new BleConnectOptions(this); }
    }
}
