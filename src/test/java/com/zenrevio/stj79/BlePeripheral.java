package com.zenrevio.stj79;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import radarsim.RadarSim;

/**
 * Test support: a BLE radar on Robolectric's Bluetooth shadows. It advertises to the LE scanner,
 * accepts each GATT connection the app opens to it (service ff00: notify ff01 with a CCCD, write
 * ff02, by default with write and write-without-response), grants at most {@link #grantedMtu}, and answers
 * every write to ff02 through {@link RadarSim} with notifications on ff01 once the app has
 * subscribed, split to the MTU as a real link does.
 */
public class BlePeripheral {
    public static final UUID SERVICE = uuid16(0xff00), NOTIFY = uuid16(0xff01), WRITE = uuid16(0xff02);
    private static final UUID CCCD = uuid16(0x2902);

    public final RadarSim sim;
    public final BluetoothDevice device;
    public final int grantedMtu;
    /** Every write to ff02 as it arrived, and its write type. */
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> writeTypes = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean subscribed;
    public volatile int mtu = 23;
    /** ff02's properties for the next connection. */
    public int writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private BluetoothGatt gatt;

    public BlePeripheral(String model, String mac, int grantedMtu) {
        this.sim = new RadarSim(model);
        this.grantedMtu = grantedMtu;
        this.device = adapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Makes a device known to the LE scanner: each scan started afterwards sees it. A null name advertises none. */
    public static void advertise(BluetoothDevice device, String name, int rssi) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);  // flags: LE general discoverable, no BR/EDR
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            ad.write(n.length + 1);
            ad.write(0x09);                          // complete local name
            ad.write(n, 0, n.length);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, System.nanoTime());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
    }

    public void advertise(String name, int rssi) {
        advertise(device, name, rssi);
    }

    /** The radar ends the link (e.g. powered off). */
    public void dropLink() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Command bytes (frame index 4) of the frames written so far. */
    public List<Integer> commands() {
        List<Integer> cmds = new ArrayList<>();
        synchronized (writes) {
            for (byte[] w : writes) if (w.length > 4 && w[0] == 0x55 && w[1] == (byte) 0xAA) cmds.add(w[4] & 0xff);
        }
        return cmds;
    }

    private void accept(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, writeProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
        subscribed = false;
        mtu = 23;
        gatt = g;
        shadow.notifyConnection(device.getAddress());
    }

    /** Stands between the stack and the app's callback: forwards everything, plays the radar's side. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD) && d.getCharacteristic() == notify) {
                subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, grantedMtu);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (!c.getUuid().equals(WRITE) || g != gatt) return;
            // a write without response carries one ATT packet: the stack cuts it to MTU - 3
            if (c.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && value.length > mtu - 3) {
                value = Arrays.copyOf(value, mtu - 3);
            }
            writes.add(value);
            writeTypes.add(c.getWriteType());
            for (byte[] reply : sim.handle(value)) {
                for (int at = 0; subscribed && at < reply.length; at += mtu - 3) {
                    byte[] part = Arrays.copyOfRange(reply, at, Math.min(reply.length, at + mtu - 3));
                    notify.setValue(part);
                    app.onCharacteristicChanged(g, notify, part);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    private static UUID uuid16(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }
}
