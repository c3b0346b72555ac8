package com.zenrevio.stj79;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import radarsim.RadarSim;

/**
 * Test support: a USB serial chip for Robolectric's USB shadows, with the radar stand-in (RadarSim)
 * on its serial side. A thread takes what the app wrote from the connection's outgoing stream,
 * feeds it to RadarSim and gives each answer back as data from the device. Tests using it run with
 * {@code @Config(shadows = UsbDeviceSim.Chip.class)}, which also records the line settings and
 * writes as the chip sees them.
 */
public class UsbDeviceSim implements AutoCloseable {
    public static final String PRODUCT = "Radar serial stand-in";
    private static volatile UsbDeviceSim current;

    public final RadarSim radar;
    public final UsbDevice device;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private volatile UsbDeviceConnection connection;
    private final Thread pump = new Thread(this::pump, "usb-device-sim");
    /** Another program holds the chip's interface: the app cannot claim it. */
    public volatile boolean claimedElsewhere;

    public UsbDeviceSim(String model) {
        radar = new RadarSim(model);
        // Robolectric's UsbRequest completes only once it has all the bytes it asked for, so an IN
        // packet size of 1 lets every byte complete a read, as a short packet does on a device.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
        config.setInterfaces(new Parcelable[]{serial});
        IUsbSerialReader serialNumber = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return "SIM-USB-0001";
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x7901, 0, 0, 0, "Stand-in", PRODUCT, "1.0",
                new UsbConfiguration[]{config}, "SIM-USB-0001", false, false, false, false, false).build(serialNumber);
        current = this;
        pump.setDaemon(true);
        pump.start();
    }

    /** Plugs the device in, with the user's permission to use it. */
    public void attach() {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * What the chip saw, in order: "line BAUD STOP PARITY DATA" per SET_LINE_CODING (CDC codes:
     * stop 0 = 1, 1 = 1.5, 2 = 2 bits; parity 0 none, 1 odd, 2 even, 3 mark, 4 space), "write HEX"
     * per bulk write, "release" when the interface is given back.
     */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public void close() {
        pump.interrupt();
        current = null;
    }

    private void pump() {
        byte[] buf = new byte[4096];
        UsbDeviceConnection streamOf = null;
        InputStream fromApp = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                UsbDeviceConnection c = connection;
                if (c != streamOf) {
                    streamOf = c;
                    fromApp = shadowOf(c).getOutgoingDataStream();
                }
                // available() never blocks or fails, also once the app has given the interface back
                int n = fromApp == null ? 0 : fromApp.available();
                if (n == 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = fromApp.read(buf, 0, Math.min(n, buf.length));
                for (byte[] answer : radar.handle(Arrays.copyOf(buf, n))) {
                    shadowOf(c).writeIncomingData(answer);
                    // A reader waiting on Robolectric's pipe wakes only once a second unless the
                    // pipe is flushed; the app's read request holds it.
                    PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(c.requestWait()), "incomingDataPipedOutputStream");
                    pipe.flush();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | IllegalStateException e) {
                // the port closed meanwhile: the answer is lost, as on a device unplugged
            }
        }
    }

    private static String hex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02X", b[i]));
        return sb.toString();
    }

    /** The chip's side of the connection: Robolectric's pipes, with the line settings and writes recorded. */
    @Implements(UsbDeviceConnection.class)
    public static class Chip extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbDeviceSim sim = current;
            if (sim != null && sim.claimedElsewhere) return false;
            boolean claimed = super.claimInterface(intf, force);
            if (sim != null) sim.connection = real;
            return claimed;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            record("release");
            return super.releaseInterface(intf);
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType == 0x21 && request == 0x20 && length == 7) {   // CDC SET_LINE_CODING
                int baud = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
                record("line " + baud + " " + buffer[4] + " " + buffer[5] + " " + buffer[6]);
            }
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            record("write " + hex(buffer, length));
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }

        private static void record(String event) {
            UsbDeviceSim sim = current;
            if (sim != null) sim.events.add(event);
        }
    }
}
