/*
 * Builds a USB serial prober from a probe table that maps one vendor/product ID pair to the
 * CDC-ACM driver, so devices with that pair open with that driver.
 */
package com.evlevan.bitbrick.serial;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public class CustomProber {

    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();

        customTable.addProduct(0x16D0, 0x087E, CdcAcmSerialDriver.class); //0x16D0: VENDOR_ID, 0x087E: PRODUCT_ID

        return new UsbSerialProber(customTable);
    }
}
