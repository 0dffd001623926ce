// Stand-in for usb-serial-for-android (not served by the Maven registry): USB vendor/product ids mapped to drivers.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<String, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(vendorId + ":" + productId);
    }
}
