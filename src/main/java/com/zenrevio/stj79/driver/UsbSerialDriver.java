package com.zenrevio.stj79.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Interface representing a device driver. This driver can contain one or more ports
 * on the device, which can be accessed via {@link #getPorts()}.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this port.
     */
    UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     */
    List<UsbSerialPort> getPorts();
}
