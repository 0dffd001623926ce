// Stand-in for usb-serial-for-android (not served by the Maven registry): the USB CDC-ACM serial driver,
// over Android's USB host API (bulk endpoints of the data interface, SET_LINE_CODING for the parameters).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE_CLASS_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    static boolean hasCommunicationInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("already open");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (dataInterface == null && findBulkEndpoints(usbInterface)) {
                    dataInterface = usbInterface;
                }
            }
            if (dataInterface == null) {
                throw new IOException("no data interface with bulk endpoints");
            }
            // Only the data interface is claimed here, while the library's CDC-ACM port also
            // claims the control interface.
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("could not claim the data interface");
            }
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            this.connection = connection;
        }

        private boolean findBulkEndpoints(UsbInterface usbInterface) {
            readEndpoint = null;
            writeEndpoint = null;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            return readEndpoint != null && writeEndpoint != null;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("already closed");
            }
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        /**
         * timeoutMillis is ignored: the read waits in requestWait until a packet arrives, whereas
         * the library's port gives up after a nonzero timeout.
         */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("not open");
            }
            // one request takes at most one packet of the endpoint
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer) || current.requestWait() != readRequest) {
                throw new IOException("read failed");
            }
            return buffer.position();
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("not open");
            }
            int length = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (length < 0) {
                throw new IOException("write failed");
            }
            return length;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) {
                throw new IOException("not open");
            }
            // line coding: rate (4 bytes, little endian), stop bits (0: 1, 1: 1.5, 2: 2), parity, data bits
            byte stopBitsCode = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            int index = controlInterface != null ? controlInterface.getId() : 0;
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("setting the line coding failed");
            }
        }
    }
}
