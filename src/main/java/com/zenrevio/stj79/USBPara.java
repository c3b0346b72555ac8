/*
 * Plain holder for one USB serial device: its vendor and product ids, open connection, serial
 * port, interface with in and out endpoints, the USB manager and found drivers, name and serial
 * strings, and four serial settings.
 */
package com.zenrevio.stj79;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenrevio.stj79.driver.UsbSerialDriver;
import com.zenrevio.stj79.driver.UsbSerialPort;

import java.util.List;

class USBPara {
    int vendorId;
    int productId;
    UsbDeviceConnection usbDeviceConnection;
    UsbSerialPort serialPort;
    UsbInterface anInterface ;
    UsbEndpoint usbEndpointIn;
    UsbEndpoint usbEndpointOut;
    UsbManager usbManager;
    List<UsbSerialDriver> drivers;
    String productName; // 设备厂商的产品名
    String serialNumber; // 设备的序列号
    String deviceName;
    int deviceId;
    int[] serial = new int[4];

}
