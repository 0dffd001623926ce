// Stand-in for usb-serial-for-android (not served by the Maven registry): finds the driver for a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

    // null: the default prober, which takes every device with a USB CDC communications interface
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    /** Answers the driver for the device, or null when this prober doesn't know it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass;
        if (probeTable == null) {
            driverClass = CdcAcmSerialDriver.hasCommunicationInterface(device) ? CdcAcmSerialDriver.class : null;
        } else {
            driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
        }
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("driver " + driverClass.getName() + " can't be made", e);
        }
    }
}
