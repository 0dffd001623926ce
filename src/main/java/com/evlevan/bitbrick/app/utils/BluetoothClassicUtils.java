/*
 * Manages one Bluetooth Classic link through the SmoothBluetooth library as a shared singleton.
 * init must run first, because it creates the SmoothBluetooth instance that searchStart,
 * searchStop, disconnect and write all use. Discovery results arrive in the inner listener's
 * onDevicesFound and fill two address-keyed maps, one of devices and one of the connection
 * callbacks delivered with them. connect looks up that callback and asks it to connect, and
 * onConnected later sets the device that gates read and write. onDataReceived keeps the latest
 * 17-byte packet as Base64 text for read to hand out.
 */
package com.evlevan.bitbrick.app.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataBleDisconnect;
import com.evlevan.bitbrick.app.data.DataBleGetPorts;
import com.evlevan.bitbrick.app.data.DataBleRead;
import com.evlevan.bitbrick.app.data.DataBleWrite;

import io.jaldenia.smoothbluetooth.Device;
import io.jaldenia.smoothbluetooth.SmoothBluetooth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothClassicUtils extends BaseComUtils {

    /**
     * Lazily created by getInstance, so every caller shares the same maps, connection state and
     * stored packet.
     */
    private static BluetoothClassicUtils bluetoothClassicUtils = null;

    public static BluetoothClassicUtils getInstance() {
        if (bluetoothClassicUtils == null) {
            bluetoothClassicUtils = new BluetoothClassicUtils();
        }
        return bluetoothClassicUtils;
    }

    /**
     * Caller-supplied listener that library events are forwarded to; each init call replaces it,
     * while the library itself keeps calling mListener.
     */
    private SmoothBluetooth.Listener listener;
    /**
     * Created only by the first init call; later calls keep it, so the library keeps the Context
     * from that first call.
     */
    private SmoothBluetooth mSmoothBluetooth;
    /**
     * Set by onConnected and cleared by onDisconnected or onConnectionFailed; isConnected reports
     * only whether it is non-null.
     */
    private Device connectedBleDevice = null;
    private Device bitBrickDevice = null;
    private SmoothBluetooth.ConnectionCallback bitBrickConnectionCallback;
    /**
     * Both maps are keyed by device address, filled together in onDevicesFound and cleared
     * together in searchStop, so a device in one has its callback in the other.
     */
    private Map<String, Device> mapScanedDevices = new HashMap<>();
    private Map<String, SmoothBluetooth.ConnectionCallback> mapConnectionCallback = new HashMap<>();
    private Activity activity;

    private static final String TAG = "BLEUtils";

    public void init(Context context, SmoothBluetooth.Listener listener) {
        this.listener = listener;
        if (mSmoothBluetooth == null) {
            mSmoothBluetooth = new SmoothBluetooth(context, mListener);
        }
    }

    public boolean isConnected() {
        if (connectedBleDevice != null) {
            return true;
        }
        return false;
    }

    /**
     * Reports the link as lost when read has never run (lastReadTime still 0) or the last read is
     * more than one second old; e.g. after a read at t=5000 ms this gives false at 5800 and true
     * at 6001.
     */
    public boolean isDisconnect() {
        if (lastReadTime == 0) {
            return true;
        } else if (System.currentTimeMillis() - lastReadTime > 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stopping first empties both maps, so the new discovery starts from an empty list instead of
     * merging with earlier results.
     */
    public void searchStart() {
        searchStop();
        mSmoothBluetooth.doDiscovery();
    }

    public Map<String, Device> getMapScanedDevices() {
        return mapScanedDevices;
    }

    public SmoothBluetooth.ConnectionCallback getDeviceConnectCallback(Device device) {
        return mapConnectionCallback.get(device.getAddress());
    }

    /**
     * The maps are cleared before cancelling and any exception from cancelDiscovery is ignored, so
     * callers get empty maps even when cancelling fails.
     */
    public void searchStop() {
        mapScanedDevices.clear();
        mapConnectionCallback.clear();
        try {
            mSmoothBluetooth.cancelDiscovery();
        } catch (Exception e) {
        }
    }


    /**
     * Remembers the scanned device whose name equals a fixed board name, with its callback, and
     * adds a port entry "0" for every scanned device whatever its name. The result is marked
     * failed only when no board device is remembered, which can come from this or an earlier call
     * since bitBrickDevice is not reset here.
     */
    public DataBleGetPorts getPorts(Context context) {
        DataBleGetPorts dataBleGetPorts = new DataBleGetPorts();
        for (String key : mapScanedDevices.keySet()) {
            Device device = mapScanedDevices.get(key);
            LogUtils.e("JavaScriptBridge", "1" + device.getName());
            if (device.getName() != null && device.getName().equals("bitBrick_E33E")) {
                bitBrickDevice = device;
                bitBrickConnectionCallback = mapConnectionCallback.get(key);
            }
            dataBleGetPorts.addSerialPortNo("0");
        }

        if (bitBrickDevice == null) {
            dataBleGetPorts.debugMessage += "usbManager is null\n";
            dataBleGetPorts.setResult(false);
            dataBleGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
            return dataBleGetPorts;
        }

        return dataBleGetPorts;
    }

    /**
     * Succeeds only if a callback was stored for the device's address during discovery; success
     * means the connect request was issued, and onConnected reports later when the link is up.
     */
    public String connect(Context context, final Device device) {
        bitBrickDevice = device;
        bitBrickConnectionCallback = getDeviceConnectCallback(device);

        LogUtils.e("TRACE", "connect -> " + "BLUETOOTH 1");
        if (bitBrickDevice != null && bitBrickConnectionCallback != null) {
            LogUtils.e("TRACE", "connect -> " + "BLUETOOTH 2");
            bitBrickConnectionCallback.connectTo(bitBrickDevice);
            return ConstantsCommunication.RT_CODE_SUCCESS;
        }
        return ConstantsCommunication.RT_CODE_OPEN_FAIL_NOT_CONNECT;
    }

    /**
     * Returns a fresh result object; connectedBleDevice is cleared only when the library later
     * calls onDisconnected.
     */
    public DataBleDisconnect disconnect() {
        DataBleDisconnect dataBleDisconnect = new DataBleDisconnect();

        mSmoothBluetooth.disconnect();

        return dataBleDisconnect;
    }

    /**
     * Every call refreshes lastReadTime, even when not connected, and that is what keeps
     * isDisconnect false. The packet is the last stored board state, or an empty string when none
     * has arrived; nothing here clears it, so repeated reads return the same text until a new
     * packet replaces it.
     */
    public DataBleRead read(Context context) {
        lastReadTime = System.currentTimeMillis();

        DataBleRead dataBleRead = new DataBleRead();
        if (!isConnected()) return dataBleRead;

        String packet = "";

        if (!TextUtils.isEmpty(lastBoardState)) {
            LogUtils.e("TRACE", "onDataReceived : " + lastBoardState);
            packet = lastBoardState;
        }

        dataBleRead.setPacket(packet);

        return dataBleRead;
    }

    /**
     * Converts the packet text to bytes with ByteUtils, keeps them in lastWriteByte and sends
     * them; any conversion or send exception marks the result failed with RT_CODE_WRITE_FAIL. When
     * not connected the default result object is returned as is.
     */
    public DataBleWrite write(Context context, String packet) {
        DataBleWrite dataBleWrite = new DataBleWrite();

        if (!isConnected()) return dataBleWrite;

        try {
            byte[] data = ByteUtils.convertStringToiByteArray(packet);
            LogUtils.e("TRACE", "write func : " + data.length);
            lastWriteByte = data;
            mSmoothBluetooth.send(data);
        } catch (Exception e) {
            LogUtils.e(TAG, "write func. Exception ===>" + e.getLocalizedMessage());
            dataBleWrite.setResult(false);
            dataBleWrite.setResultCode(ConstantsCommunication.RT_CODE_WRITE_FAIL);
        }

        isDisconnect();

        return dataBleWrite;
    }

    /**
     * Receives the library events; connect, disconnect, discovery and data events update this
     * class's state, and every event except onConnected and onDataReceived is forwarded to
     * listener when one is set.
     */
    private SmoothBluetooth.Listener mListener = new SmoothBluetooth.Listener() {
        @Override
        public void onBluetoothNotSupported() {
            if (listener != null) {
                listener.onBluetoothNotSupported();
            }
            LogUtils.e("TRACE", "onBluetoothNotSupported -> ");
        }

        @Override
        public void onBluetoothNotEnabled() {
            if (listener != null) {
                listener.onBluetoothNotEnabled();
            }
            LogUtils.e("TRACE", "onBluetoothNotEnabled -> ");
        }

        @Override
        public void onConnecting(Device device) {
            if (listener != null) {
                listener.onConnecting(device);
            }
            LogUtils.e("TRACE", "onConnecting -> " + device.getName());
        }

        @Override
        public void onConnected(Device device) {
            connectedBleDevice = device;
            LogUtils.e("TRACE", "onConnected -> " + device.getName());
        }

        @Override
        public void onDisconnected() {
            connectedBleDevice = null;

            if (listener != null) {
                listener.onDisconnected();
            }
            LogUtils.e("TRACE", "onDisconnected ");
        }

        @Override
        public void onConnectionFailed(Device device) {
            if (listener != null) {
                listener.onConnectionFailed(device);
            }
            connectedBleDevice = null;

            // The device name lookup sits in a try so a failure while building the log text cannot
            // escape the callback.
            try {
                LogUtils.e("TRACE", "onConnectionFailed : " + device.getName());
            } catch (Exception e) {
            }
        }

        @Override
        public void onDiscoveryStarted() {
            if (listener != null) {
                listener.onDiscoveryStarted();
            }
            LogUtils.e("TRACE", "onDiscoveryStarted ");
        }

        @Override
        public void onDiscoveryFinished() {
            if (listener != null) {
                listener.onDiscoveryFinished();
            }
            LogUtils.e("TRACE", "onDiscoveryFinished ");
        }

        @Override
        public void onNoDevicesFound() {
            if (listener != null) {
                listener.onNoDevicesFound();
            }
            LogUtils.e("TRACE", "onNoDevicesFound ");
        }

        @Override
        public void onDevicesFound(List<Device> deviceList, SmoothBluetooth.ConnectionCallback connectionCallback) {
            // A device found again overwrites its earlier entry under the same address, and every
            // device in one batch shares the callback passed with that batch.
            for (Device device : deviceList) {
                mapScanedDevices.put(device.getAddress(), device);
                mapConnectionCallback.put(device.getAddress(), connectionCallback);
            }
            if (listener != null) {
                listener.onDevicesFound(deviceList, connectionCallback);
            }
        }

        @Override
        public void onDataReceived(byte[] datas) {
            // only full 17-byte board state packets are kept
            if (datas.length == 17) {
                LogUtils.e("TRACE", "onDataReceived : " + ByteUtils.convertByteArrayToString(datas));
                // 17 bytes encode to 24 Base64 characters; with the DEFAULT flag the encoder also
                // appends a line break, and read returns this string unchanged.
                lastBoardState = new String(Base64.encode(datas, Base64.DEFAULT));
            }
        }
    };
}
