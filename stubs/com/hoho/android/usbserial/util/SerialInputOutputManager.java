// Stand-in for usb-serial-for-android (not served by the Maven registry): reads a port until stopped
// and hands every read to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * This stub only reads, unlike the library's manager, which also queues writes for the port.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }

    public void stop() {
        running = false;
    }
}
