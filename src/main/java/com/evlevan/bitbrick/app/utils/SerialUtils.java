/*
 * Manages one USB serial link to a board through the usb-serial-for-android library, matching
 * devices to a driver with the library's default prober and, when that finds none, with
 * CustomProber. getPortsOrigin opens the first device and stores its port and connection in
 * fields; connect uses them, calling getPortsOrigin itself when needed, and starts a
 * SerialInputOutputManager on a background thread. That manager's callback keeps only the latest
 * received bytes, Base64-encoded, in lastBoardState. read returns that snapshot instead of reading
 * the port, write sends bytes synchronously, and disconnect stops the reader and clears the fields
 * so the next connect probes again.
 */
package com.evlevan.bitbrick.app.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Base64;

import com.evlevan.bitbrick.app.constants.ConstantsApp;
import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataSerialDisconnect;
import com.evlevan.bitbrick.app.data.DataSerialGetPorts;
import com.evlevan.bitbrick.app.data.DataSerialRead;
import com.evlevan.bitbrick.app.data.DataSerialWrite;
import com.evlevan.bitbrick.serial.CustomProber;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.util.HashMap;
import java.util.concurrent.Executors;

public class SerialUtils extends BaseComUtils {

    private final static String TAG = "SerialUtils";

    private static SerialUtils serialUtils = null;
    /**
     * Set by getPortsOrigin, consumed by connect and cleared by disconnect after a successful
     * close.
     */
    private UsbSerialPort usbSerialPort;
    private UsbDeviceConnection usbConnection;
    private SerialInputOutputManager usbIoManager;

    /**
     * True only after connect has opened the port and started the reader; read and write refuse to
     * work while it is false.
     */
    private boolean connected = false;

    public static SerialUtils getInstance() {
        if (serialUtils == null) {
            serialUtils = new SerialUtils();
        }
        return serialUtils;
    }

    @Override
    public boolean isDisconnect() {
        // lastReadTime is stamped by read, so this measures time since the caller last polled, not
        // since the board last sent data: a read 1500 ms ago gives true, and a read never made (0)
        // also gives true.
        if (lastReadTime == 0 || System.currentTimeMillis() - lastReadTime > 1000) {
            return true;
        }
        return false;
    }

    /**
     * Collects serial numbers of attached devices that have a driver and can be opened, opening
     * each connection only to test access.
     */
    public DataSerialGetPorts getPorts(Context context) {
        DataSerialGetPorts dataSerialGetPorts = new DataSerialGetPorts();

        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            dataSerialGetPorts.debugMessage += "usbManager is null\n";
            dataSerialGetPorts.setResult(false);
            dataSerialGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
            return dataSerialGetPorts;
        }

        final HashMap<String, UsbDevice> mapDevice = usbManager.getDeviceList();
        if (mapDevice == null) {
            dataSerialGetPorts.debugMessage += "mapDevice is null\n";
            LogUtils.e(TAG, "mapDevice is null(getPorts func).");
            dataSerialGetPorts.setResult(false);
            dataSerialGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
            return dataSerialGetPorts;
        }

        dataSerialGetPorts.debugMessage += "mapDevice count : " + mapDevice.size() + "\n";

        LogUtils.e("HSSEO", "SerialUtils. count : " + mapDevice.size());

        if (mapDevice.size() == 0) {
            dataSerialGetPorts.setResult(false);
            dataSerialGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
            return dataSerialGetPorts;
        }

        for (final String deviceName : mapDevice.keySet()) {
            final UsbDevice usbDevice = mapDevice.get(deviceName);
            if (usbDevice == null) {
                continue;
            }
            if (ConstantsApp.IS_DEBUG) {
                LogUtils.d(TAG, "----------------------------");
                LogUtils.d(TAG, "usbDevice getDeviceName : " + usbDevice.getDeviceName());
                LogUtils.d(TAG, "usbDevice getManufacturerName : " + usbDevice.getManufacturerName());
                LogUtils.d(TAG, "usbDevice getSerialNumber : " + usbDevice.getSerialNumber());
                LogUtils.d(TAG, "----------------------------");
            }
            UsbSerialDriver usbSerialDriver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
            // The custom prober is tried only when the default prober finds no driver; devices
            // neither recognizes are skipped and not counted as failures.
            usbSerialDriver = usbSerialDriver == null ? CustomProber.getCustomProber().probeDevice(usbDevice) : usbSerialDriver;
            if (usbSerialDriver == null) {
                LogUtils.e(TAG, "usbSerialDriver is null(getPorts func).");
                continue;
            }

            final UsbDeviceConnection usbConnection = usbManager.openDevice(usbSerialDriver.getDevice());
            // The first device that cannot be opened ends the scan; hasPermission tells a missing
            // user grant apart from any other open failure, and serial numbers added earlier
            // remain in the result.
            if (usbConnection == null) {
                dataSerialGetPorts.setResult(false);
                if (!usbManager.hasPermission(usbSerialDriver.getDevice())) {
                    dataSerialGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_PERMISSION);
                    LogUtils.e(TAG, "usbSerialDriver is null(usbConnection func). -> permission denied");
                } else {
                    dataSerialGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
                    LogUtils.e(TAG, "usbSerialDriver is null(usbConnection func). -> failed open");
                }
                return dataSerialGetPorts;
            }

            if (ConstantsApp.IS_DEBUG) {
                LogUtils.d(TAG, "----------------------------");
                LogUtils.d(TAG, "usbConnection getSerial : " + usbConnection.getSerial());
                LogUtils.d(TAG, "----------------------------");
            }
            // The test connection is closed at once; connect opens its own through getPortsOrigin.
            usbConnection.close();

            dataSerialGetPorts.addSerialPortNo(usbDevice.getSerialNumber());
        }

        return dataSerialGetPorts;
    }

    /**
     * Returns 0 when there is no manager, device or driver and 1 once a driver was found, even if
     * openDevice then fails; connect checks usbConnection instead of this value.
     */
    public int getPortsOrigin(Context context) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            LogUtils.e(TAG, "usbManager is null(getPorts func).");
            return 0;
        }

        final HashMap<String, UsbDevice> mapDevice = usbManager.getDeviceList();
        if (mapDevice == null) {
            LogUtils.e(TAG, "mapDevice is null(getPorts func).");
            return 0;
        }

        // Only the first attached device is used
        UsbDevice usbDevice = null;
        // HashMap iteration order is unspecified, so with several devices attached the one chosen
        // is not fixed.
        for (final String deviceName : mapDevice.keySet()) {
            usbDevice = mapDevice.get(deviceName);
            break;
        }
        if (usbDevice == null) {
            LogUtils.e(TAG, "usbDevice is null(getPorts func).");
            return 0;
        }

        if (ConstantsApp.IS_DEBUG) {
            LogUtils.d(TAG, "----------------------------");
            LogUtils.d(TAG, "usbDevice getDeviceName : " + usbDevice.getDeviceName());
            LogUtils.d(TAG, "usbDevice getManufacturerName : " + usbDevice.getManufacturerName());
            LogUtils.d(TAG, "usbDevice getSerialNumber : " + usbDevice.getSerialNumber());
            LogUtils.d(TAG, "----------------------------");
        }
        UsbSerialDriver usbSerialDriver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
        usbSerialDriver = usbSerialDriver == null ? CustomProber.getCustomProber().probeDevice(usbDevice) : usbSerialDriver;
        if (usbSerialDriver == null) {
            LogUtils.e(TAG, "usbSerialDriver is null(getPorts func).");
            return 0;
        }
        // Only the driver's first port is used, and it is stored before the open attempt, so it
        // can be set while usbConnection stays null.
        usbSerialPort = usbSerialDriver.getPorts().get(0);

        LogUtils.e("connect func", "usbSerialPort " + usbSerialDriver.getPorts().size());


        usbConnection = usbManager.openDevice(usbSerialDriver.getDevice());
        if (usbConnection == null) {
            if (!usbManager.hasPermission(usbSerialDriver.getDevice())) {
                LogUtils.e(TAG, "usbSerialDriver is null(usbConnection func). -> permission denied");
            } else {
                LogUtils.e(TAG, "usbSerialDriver is null(usbConnection func). -> failed open");
            }
            return 1;
        }

        if (ConstantsApp.IS_DEBUG) {
            LogUtils.d(TAG, "----------------------------");
            LogUtils.d(TAG, "usbConnection getSerial : " + usbConnection.getSerial());
            LogUtils.d(TAG, "----------------------------");
        }

        return 1;
    }

    public String connect(Context context) {
        // A connection left by an earlier getPortsOrigin is reused; otherwise the device is probed
        // and opened now.
        if (usbConnection == null) {
            LogUtils.e("connect func", "usbConnection is null(connect func).");
            getPortsOrigin(context);
        }

        if (usbConnection == null) {
            LogUtils.e("connect func", "RETRY!! usbConnection is null(connect func).");
            return ConstantsCommunication.RT_CODE_OPEN_FAIL_NOT_CONNECT;
        }

        try {
            usbSerialPort.open(usbConnection);
            // The last two arguments mean one stop bit and no parity in the library's port
            // constants.
            usbSerialPort.setParameters(ConstantsCommunication.DEFAULT_BAUD_RATE, ConstantsCommunication.DEFAULT_DATABITS, 1, 0);

            usbIoManager = new SerialInputOutputManager(usbSerialPort, new SerialInputOutputManager.Listener() {
                @Override
                public void onNewData(final byte[] dataBuf) {
                    // Data arriving while javaScriptBridge is unset is dropped.
                    if (javaScriptBridge == null) {
                        return;
                    }
                    if (ConstantsApp.IS_DEBUG) {
                        LogUtils.d("connect", "From BoardData ---> " + ByteUtils.convertByteArrayToString(dataBuf));
                    }

                    // Each chunk replaces the previous state rather than being appended, so read
                    // sees only the most recent chunk; Base64.DEFAULT wraps long output and ends
                    // it with a newline.
                    lastBoardState = new String(Base64.encode(dataBuf, Base64.DEFAULT));

                }

                @Override
                public void onRunError(Exception e) {
                }
            });
            // A new single-thread executor runs the manager's read loop until stop is called in
            // disconnect.
            Executors.newSingleThreadExecutor().submit(usbIoManager);
            // Set only after the port is open and the reader is running, so any exception above
            // leaves the helper not connected.
            connected = true;

            return ConstantsCommunication.RT_CODE_SUCCESS;

        } catch (Exception e) {
            LogUtils.e("connect func", "connect func. Exception ===>" + e.getLocalizedMessage());
            e.printStackTrace();
            return ConstantsCommunication.RT_CODE_OPEN_FAIL_NOT_CONNECT;
        }
    }

    public DataSerialDisconnect disconnect() {
        DataSerialDisconnect dataSerialDisconnect = new DataSerialDisconnect();

        // Cleared first so read and write refuse at once, and the reader is stopped before the
        // port it reads from is closed.
        connected = false;
        if (usbIoManager != null) {
            usbIoManager.stop();
            usbIoManager = null;
        }

        try {
            if (usbSerialPort != null) {
                usbSerialPort.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "disconnect func. Exception ===>" + e.getLocalizedMessage());
            // On a close failure the method returns early, so usbSerialPort and usbConnection keep
            // their values and a following connect reuses that connection.
            dataSerialDisconnect.setResult(false);
            dataSerialDisconnect.setResultCode(ConstantsCommunication.RT_CODE_DISCONNNECT_FAIL);
            return dataSerialDisconnect;
        }

        // With both fields null, the next connect probes and opens the device again.
        usbSerialPort = null;
        usbConnection = null;
        return dataSerialDisconnect;
    }


    public boolean isConnected() {
        return connected;
    }

    public DataSerialRead read(Context context) {
        // Stamped before the connected check, so polling while disconnected still refreshes the
        // timer used by isDisconnect.
        lastReadTime = System.currentTimeMillis();

        DataSerialRead dataSerialRead = new DataSerialRead();
        if (!connected) {
            LogUtils.e(TAG, "not connected board(read func).");
            dataSerialRead.setResult(false);
            dataSerialRead.setResultCode(ConstantsCommunication.RT_CODE_READ_FAIL);
            return dataSerialRead;
        }

        String boardState = "";
        // Until the board has sent anything the packet is an empty string; the same snapshot comes
        // back on every read until new data arrives.
        if (!TextUtils.isEmpty(lastBoardState)) {
            boardState = lastBoardState;
        }

        dataSerialRead.setPacket(boardState);
        return dataSerialRead;
    }

    public DataSerialWrite write(Context context, String packet) {
        DataSerialWrite dataSerialWrite = new DataSerialWrite();
        if (!connected) {
            LogUtils.e(TAG, "not connected board(write func).");
            dataSerialWrite.setResult(false);
            dataSerialWrite.setResultCode(ConstantsCommunication.RT_CODE_WRITE_FAIL);
            return dataSerialWrite;
        }

        try {
            // The converted bytes are kept in lastWriteByte before sending, so they are recorded
            // even if the write then fails.
            byte[] dataBuf = ByteUtils.convertStringToiByteArray(packet);
            lastWriteByte = dataBuf;
            // Blocks for at most 2000 ms; a non-positive byte count counts as a failed write, and
            // an exception from conversion or sending gives the same failure code.
            int dataLen = usbSerialPort.write(dataBuf, 2000);

            if (dataLen <= 0) {
                dataSerialWrite.setResult(false);
                dataSerialWrite.setResultCode(ConstantsCommunication.RT_CODE_WRITE_FAIL);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "write func. Exception ===>" + e.getLocalizedMessage());
            dataSerialWrite.setResult(false);
            dataSerialWrite.setResultCode(ConstantsCommunication.RT_CODE_WRITE_FAIL);
        }

        isDisconnect();
        return dataSerialWrite;
    }

}
