package com.zenrevio.stj79.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that can be driven as a serial port.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * One CdcSerialDriver per attached device whose interface 0 has both a bulk IN and a bulk OUT
     * endpoint. The interface class is not checked. The list is empty when nothing matches.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getInterfaceCount() > 0 && hasBulkInOut(device.getInterface(0))) {
                result.add(new CdcSerialDriver(device));
            }
        }
        return result;
    }

    private static boolean hasBulkInOut(UsbInterface usbInterface) {
        boolean bulkIn = false;
        boolean bulkOut = false;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = true;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = true;
                }
            }
        }
        return bulkIn && bulkOut;
    }
}
