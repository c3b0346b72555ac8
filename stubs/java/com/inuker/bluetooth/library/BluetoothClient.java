// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE client over android.bluetooth. Every call may come from any thread: its work is posted to
 * the main looper, where all state lives and every response/listener is called (never inside the
 * call itself). GATT operations on one connection run one at a time, in call order.
 */
public class BluetoothClient {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OP_TIMEOUT_MS = 10000;
    private static final int DEFAULT_MTU = 23; // ATT default until an exchange succeeds

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Conn> conns = new HashMap<>(); // main thread only
    private BroadcastReceiver stateReceiver;
    private Boolean lastState;
    private Search search; // main thread only

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return m != null ? m.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    // ---- adapter on/off ----

    public boolean isBluetoothOpened() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    public boolean openBluetooth() { return switchAdapter(true); }

    public boolean closeBluetooth() { return switchAdapter(false); }

    private boolean switchAdapter(boolean on) {
        BluetoothAdapter a = adapter();
        if (a == null) return false;
        boolean ok;
        try {
            ok = on ? a.enable() : a.disable();
        } catch (SecurityException e) {
            return false;
        }
        // A stack that switches at once may not broadcast; report a finished change from here too.
        main.post(() -> {
            int s = a.getState();
            if (s == BluetoothAdapter.STATE_ON) reportState(true);
            else if (s == BluetoothAdapter.STATE_OFF) reportState(false);
        });
        return ok;
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (listener == null || stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        main.post(() -> {
            if (stateReceiver != null || stateListeners.isEmpty()) return;
            lastState = isBluetoothOpened();
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (s == BluetoothAdapter.STATE_ON) reportState(true);
                    else if (s == BluetoothAdapter.STATE_OFF) reportState(false);
                }
            };
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        });
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
        main.post(() -> {
            if (stateReceiver == null || !stateListeners.isEmpty()) return;
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            lastState = null;
        });
    }

    private void reportState(boolean on) {
        if (stateReceiver == null || (lastState != null && lastState == on)) return;
        lastState = on;
        for (BluetoothStateListener l : stateListeners) l.onBluetoothStateChanged(on);
    }

    // ---- LE search ----

    /** Runs the request's scans back to back; a running search is canceled first. */
    public void search(SearchRequest request, SearchResponse response) {
        main.post(() -> {
            if (search != null) search.finish(true);
            BluetoothAdapter a = adapter();
            BluetoothLeScanner scanner = a != null && a.isEnabled() ? a.getBluetoothLeScanner() : null;
            if (scanner == null) {
                response.onSearchCanceled();
                return;
            }
            // Only the request's LE scan durations are run here, one after another, unlike
            // BluetoothKit, whose search requests can also hold classic Bluetooth discovery steps
            // that it runs in the same sequence.
            search = new Search(scanner, request.getLeDurations(), response);
            response.onSearchStarted();
            search.next();
        });
    }

    public void stopSearch() {
        main.post(() -> {
            if (search != null) search.finish(true);
        });
    }

    private final class Search extends ScanCallback {
        final BluetoothLeScanner scanner;
        final List<Integer> durations;
        final SearchResponse response;
        final Runnable stepDone = this::next;
        int index;
        boolean scanning;

        Search(BluetoothLeScanner scanner, List<Integer> durations, SearchResponse response) {
            this.scanner = scanner;
            this.durations = durations;
            this.response = response;
        }

        void next() {
            stopScan();
            if (index >= durations.size()) {
                finish(false);
                return;
            }
            int ms = durations.get(index++);
            try {
                scanning = true;
                scanner.startScan(this);
            } catch (RuntimeException e) { // e.g. SecurityException without scan permission
                scanning = false;
                finish(true);
                return;
            }
            main.postDelayed(stepDone, ms);
        }

        void stopScan() {
            if (!scanning) return;
            scanning = false;
            try {
                scanner.stopScan(this);
            } catch (RuntimeException ignored) {
                // adapter already off
            }
        }

        void finish(boolean canceled) {
            if (search != this) return;
            search = null;
            main.removeCallbacks(stepDone);
            stopScan();
            if (canceled) response.onSearchCanceled();
            else response.onSearchStopped();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult r) { deliver(r); }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) deliver(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            main.post(() -> finish(true));
        }

        private void deliver(ScanResult r) {
            ScanRecord rec = r.getScanRecord();
            SearchResult found = new SearchResult(r.getDevice(), r.getRssi(), rec != null ? rec.getDeviceName() : null);
            main.post(() -> {
                if (search == this) response.onDeviceFounded(found);
            });
        }
    }

    // ---- connections ----

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        main.post(() -> conn(mac).connect(options, response));
    }

    /** Closes the link; listeners get STATUS_DISCONNECTED if it was connected, waiting connects fail. */
    public void disconnect(String mac) {
        main.post(() -> {
            Conn k = conns.get(mac);
            if (k != null) k.drop(Constants.REQUEST_FAILED);
        });
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        main.post(() -> {
            List<BleConnectStatusListener> ls = conn(mac).statusListeners;
            if (!ls.contains(listener)) ls.add(listener);
        });
    }

    /** Enables notifications (CCCD write); onNotify then gets each value the peer sends. */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        main.post(() -> conn(mac).enqueue(new Op(Op.DESCRIPTOR) {
            final String key = key(service, character);

            @Override
            int start(Conn k) {
                BluetoothGattCharacteristic c = k.find(service, character);
                if (c == null || !k.gatt.setCharacteristicNotification(c, true)) return FAIL;
                k.notifies.put(key, response);
                BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                if (d == null) return DONE; // peer has no CCCD: nothing more to write
                boolean indicateOnly = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                d.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return k.gatt.writeDescriptor(d) ? WAIT : FAIL;
            }

            @Override
            void done(Conn k, int code) {
                if (code != Constants.REQUEST_SUCCESS && k.notifies.get(key) == response) k.notifies.remove(key);
                response.onResponse(code);
            }
        }));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response,
                       int writeType) {
        byte[] data = value != null ? value.clone() : new byte[0]; // the caller may reuse its buffer
        main.post(() -> conn(mac).enqueue(new Op(Op.WRITE) {
            @Override
            int start(Conn k) {
                BluetoothGattCharacteristic c = k.find(service, character);
                if (c == null) return FAIL;
                c.setValue(data);
                c.setWriteType(writeType);
                return k.gatt.writeCharacteristic(c) ? WAIT : FAIL;
            }

            @Override
            void done(Conn k, int code) {
                if (response != null) response.onResponse(code);
            }
        }));
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        main.post(() -> conn(mac).enqueue(new Op(Op.MTU) {
            @Override
            int start(Conn k) { return k.gatt.requestMtu(mtu) ? WAIT : FAIL; }

            @Override
            void done(Conn k, int code) { response.onResponse(code, k.mtu); }
        }));
    }

    private Conn conn(String mac) {
        Conn k = conns.get(mac);
        if (k == null) conns.put(mac, k = new Conn(mac));
        return k;
    }

    private static String key(UUID service, UUID character) { return service + "/" + character; }

    /** One queued GATT operation; start() runs on the main thread with the link up. */
    private abstract static class Op {
        static final int WRITE = 1, DESCRIPTOR = 2, MTU = 3;
        static final int FAIL = 0, WAIT = 1, DONE = 2;
        final int kind;

        Op(int kind) { this.kind = kind; }

        abstract int start(Conn k);

        abstract void done(Conn k, int code);
    }

    private final class Conn {
        final String mac;
        final List<BleConnectStatusListener> statusListeners = new ArrayList<>();
        final List<BleConnectResponse> waiting = new ArrayList<>();
        final Map<String, BleNotifyResponse> notifies = new HashMap<>();
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        final Runnable attemptTimeout = () -> attemptFailed(Constants.REQUEST_TIMEDOUT);
        final Runnable opTimeout = () -> finishOp(Constants.REQUEST_TIMEDOUT);
        BluetoothGatt gatt;
        Callback callback; // the current attempt's; callbacks from older ones are ignored
        BleGattProfile profile; // non-null while connected with services discovered
        boolean discovering;
        int attempt, retries, timeoutMs;
        int mtu = DEFAULT_MTU;
        Op current;

        Conn(String mac) { this.mac = mac; }

        void connect(BleConnectOptions options, BleConnectResponse response) {
            if (profile != null) {
                response.onResponse(Constants.REQUEST_SUCCESS, profile);
                return;
            }
            waiting.add(response);
            if (callback != null) return; // an attempt is already running
            attempt = 0;
            retries = options.getConnectRetry();
            timeoutMs = options.getConnectTimeout();
            startAttempt();
        }

        void startAttempt() {
            BluetoothAdapter a = adapter();
            callback = new Callback();
            discovering = false;
            main.postDelayed(attemptTimeout, timeoutMs);
            try {
                BluetoothDevice d = a.getRemoteDevice(mac);
                gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? d.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                        : d.connectGatt(context, false, callback);
            } catch (RuntimeException e) { // no adapter, bad address, missing permission
                gatt = null;
            }
            if (gatt == null) attemptFailed(Constants.REQUEST_FAILED);
        }

        void attemptFailed(int code) {
            closeGatt();
            if (attempt < retries) {
                attempt++;
                Callback pending = callback = new Callback(); // keeps the connect marked as running
                main.post(() -> {
                    if (callback == pending) startAttempt(); // unless disconnect() came in between
                });
            } else {
                answer(code);
            }
        }

        void answer(int code) {
            List<BleConnectResponse> rs = new ArrayList<>(waiting);
            waiting.clear();
            for (BleConnectResponse r : rs) r.onResponse(code, code == Constants.REQUEST_SUCCESS ? profile : null);
        }

        void onStateChange(int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (profile == null && !discovering) {
                    discovering = true;
                    if (!gatt.discoverServices()) attemptFailed(Constants.REQUEST_FAILED);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (profile != null) drop(Constants.REQUEST_FAILED);
                else attemptFailed(Constants.REQUEST_FAILED);
            }
        }

        void onServicesDiscovered(int status) {
            if (profile != null || !discovering) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                attemptFailed(Constants.REQUEST_FAILED);
                return;
            }
            main.removeCallbacks(attemptTimeout);
            List<BleGattService> services = new ArrayList<>();
            for (BluetoothGattService s : gatt.getServices()) {
                List<BleGattCharacter> chars = new ArrayList<>();
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    chars.add(new BleGattCharacter(c.getUuid(), c.getProperties()));
                }
                services.add(new BleGattService(s.getUuid(), chars));
            }
            profile = new BleGattProfile(services);
            tellStatus(Constants.STATUS_CONNECTED);
            answer(Constants.REQUEST_SUCCESS);
        }

        /** Ends the link or the attempt in progress, from the app or because the peer left. */
        void drop(int code) {
            boolean wasConnected = profile != null;
            closeGatt();
            answer(code);
            if (wasConnected) tellStatus(Constants.STATUS_DISCONNECTED);
        }

        void closeGatt() {
            main.removeCallbacks(attemptTimeout);
            main.removeCallbacks(opTimeout);
            BluetoothGatt g = gatt;
            gatt = null;
            callback = null;
            profile = null;
            discovering = false;
            if (g != null) {
                try {
                    g.disconnect();
                    g.close();
                } catch (RuntimeException ignored) {
                    // already gone
                }
            }
            Op op = current;
            current = null;
            List<Op> pending = new ArrayList<>(ops);
            ops.clear();
            if (op != null) op.done(this, Constants.REQUEST_FAILED);
            for (Op o : pending) o.done(this, Constants.REQUEST_FAILED);
            notifies.clear();
            mtu = DEFAULT_MTU;
        }

        void tellStatus(int status) {
            for (BleConnectStatusListener l : new ArrayList<>(statusListeners)) l.onConnectStatusChanged(mac, status);
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt.getService(service);
            return s != null ? s.getCharacteristic(character) : null;
        }

        void enqueue(Op op) {
            ops.add(op);
            pump();
        }

        void pump() {
            while (current == null && !ops.isEmpty()) {
                Op op = ops.poll();
                int r;
                try {
                    r = profile != null ? op.start(this) : Op.FAIL;
                } catch (RuntimeException e) {
                    r = Op.FAIL;
                }
                if (r == Op.WAIT) {
                    current = op;
                    main.postDelayed(opTimeout, OP_TIMEOUT_MS);
                } else {
                    op.done(this, r == Op.DONE ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
                }
            }
        }

        void opCallback(int kind, int gattStatus) {
            if (current == null || current.kind != kind) return;
            finishOp(gattStatus == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
        }

        void finishOp(int code) {
            main.removeCallbacks(opTimeout);
            Op op = current;
            current = null;
            if (op != null) op.done(this, code);
            pump();
        }

        void onChanged(BluetoothGattCharacteristic c, byte[] value) {
            UUID service = c.getService() != null ? c.getService().getUuid() : null;
            BleNotifyResponse r = notifies.get(key(service, c.getUuid()));
            if (r != null) r.onNotify(service, c.getUuid(), value);
        }

        /** Runs each GATT event on the main looper, and only if this attempt is still the current one. */
        final class Callback extends BluetoothGattCallback {
            private void post(Runnable r) {
                main.post(() -> {
                    if (callback == this && gatt != null) r.run();
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                post(() -> onStateChange(status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(() -> Conn.this.onServicesDiscovered(status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                post(() -> opCallback(Op.WRITE, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                post(() -> opCallback(Op.DESCRIPTOR, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
                    opCallback(Op.MTU, status);
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                byte[] v = c.getValue();
                byte[] copy = v != null ? v.clone() : new byte[0]; // the stack reuses the characteristic
                post(() -> onChanged(c, copy));
            }

            @Override // API 33+ delivers here instead; not calling super avoids a second delivery
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                byte[] copy = value != null ? value.clone() : new byte[0];
                post(() -> onChanged(c, copy));
            }
        }
    }
}
