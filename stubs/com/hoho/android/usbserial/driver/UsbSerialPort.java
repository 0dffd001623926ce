// Stand-in for usb-serial-for-android (not served by the Maven registry): one serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Waits for the next bytes from the device; answers how many were put into dest. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Answers the number of bytes written. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /** stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
