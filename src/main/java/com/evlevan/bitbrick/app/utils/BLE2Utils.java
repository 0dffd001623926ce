/*
 * Singleton Bluetooth LE link built on the fastble BleManager that scans nearby devices, picks a
 * board by its advertised name and tracks the connection through callbacks. init stores the
 * activity, initialises the manager and starts a ten-second scan whose finished results replace
 * the devices list. getPorts then selects the device, and connect uses that selection.
 * connectedBle is set or cleared only by the GATT callbacks, so it changes asynchronously after
 * connect returns. read and write act only while connected and use lastBoardState, lastWriteByte
 * and lastReadTime from the base class.
 */
package com.evlevan.bitbrick.app.utils;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataBleDisconnect;
import com.evlevan.bitbrick.app.data.DataBleGetPorts;
import com.evlevan.bitbrick.app.data.DataBleRead;
import com.evlevan.bitbrick.app.data.DataBleWrite;

import java.util.ArrayList;
import java.util.List;

public class BLE2Utils extends BaseComUtils {

    private static final String TAG = "BLEUtils";

    /**
     * Created on the first getInstance call, without any locking.
     */
    private static BLE2Utils ble2Utils = null;
    private List<BleDevice> devices = new ArrayList<>();
    /**
     * selectedBle is chosen by getPorts and never cleared here, so a later getPorts that finds no
     * match keeps the earlier choice. connectedBle is non-null only between a connect-success
     * callback and a failure or disconnect callback.
     */
    BleDevice selectedBle, connectedBle;
    private Activity activity;

    public static BLE2Utils getInstance() {
        if (ble2Utils == null) {
            ble2Utils = new BLE2Utils();
        }
        return ble2Utils;
    }

    /**
     * Must run before any scan or connect, because BleManager is initialised here with the
     * application context and a scan starts at once.
     */
    public void init(Activity activity) {
        this.activity = activity;
        BleManager.getInstance().init(activity.getApplication());
        searchStart();
    }

    public boolean isConnected() {
        return connectedBle != null;
    }

    /**
     * True when read has never run or the last read is more than 1000 ms old; e.g. a read at 5000
     * ms checked at 6200 ms gives 1200 > 1000, so true.
     */
    public boolean isDisconnect() {
        return lastReadTime == 0l || System.currentTimeMillis() - lastReadTime > 1000;
    }

    /**
     * Cancels any running scan first, then scans for up to 10000 ms. devices is refreshed only
     * when the scan finishes, so getPorts called during a scan sees the previous results.
     */
    public void searchStart() {
        searchStop();
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                LogUtils.e("HSSEO", "searchStart");
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                LogUtils.e("HSSEO", "onScanning : " + bleDevice.getName());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Clearing before adding drops devices from earlier scans that were not seen
                // again.
                devices.clear();
                devices.addAll(scanResultList);
                LogUtils.e("HSSEO", "onScanFinished : " + scanResultList.size());
                for (BleDevice devive : scanResultList) {
                    LogUtils.e("hsseo", "scaned device : " + devive.getName());
                }
            }
        });
    }

    public void searchStop() {
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
        }
    }

    /**
     * Adds one port entry "0" for every scanned device, matching or not, and selects the last
     * device whose name equals the fixed board name; e.g. three scanned devices give three "0"
     * entries. Only when there is neither a match nor an earlier selection is the result marked
     * failed with the not-connected code.
     */
    public DataBleGetPorts getPorts(Context context) {
        DataBleGetPorts dataBleGetPorts = new DataBleGetPorts();
        for (BleDevice device : devices) {
            if (device.getName() != null && device.getName().equals("bitBrick_E33E")) {
                selectedBle = device;
            }
            dataBleGetPorts.addSerialPortNo("0");
        }
        if (selectedBle == null) {
            dataBleGetPorts.debugMessage += "usbManager is null\n";
            dataBleGetPorts.setResult(false);
            dataBleGetPorts.setResultCode(ConstantsCommunication.RT_CODE_GETPORTS_FAIL_NOT_CONNECT);
        }

        return dataBleGetPorts;
    }

    /**
     * Returns the not-connected code when getPorts has selected nothing. Otherwise it starts an
     * asynchronous connect and reports success at once, so isConnected stays false until
     * onConnectSuccess runs.
     */
    public String connect(Context context) {
        // 예외처리
        if (selectedBle == null) {
            return ConstantsCommunication.RT_CODE_OPEN_FAIL_NOT_CONNECT;
        }
        BleManager.getInstance().connect(selectedBle, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                LogUtils.e("BLE2Utils", "onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                LogUtils.e("BLE2Utils", "onConnectFail : " + exception.getDescription());
                connectedBle = null;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtils.e("BLE2Utils", "onConnectSuccess");
                connectedBle = bleDevice;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                LogUtils.e("BLE2Utils", "onDisConnected");
                connectedBle = null;
            }
        });
        return ConstantsCommunication.RT_CODE_SUCCESS;
    }

    /**
     * connectedBle is not cleared here; only the GATT callbacks clear it.
     */
    public DataBleDisconnect disconnect() {
        DataBleDisconnect dataBleDisconnect = new DataBleDisconnect();
        if (connectedBle != null)
            BleManager.getInstance().disconnect(connectedBle);
        return dataBleDisconnect;
    }

    /**
     * Stamps lastReadTime before the connection check, so polling keeps isDisconnect false even
     * while not connected. When connected it returns the cached lastBoardState, or an empty
     * packet.
     */
    public DataBleRead read(Context context) {
        lastReadTime = System.currentTimeMillis();
        DataBleRead data = new DataBleRead();
        if (!isConnected()) {
            return data;
        }

        String packet = "";
        if (!TextUtils.isEmpty(lastBoardState)) {
            packet = lastBoardState;
        }

        data.setPacket(packet);
        return data;
    }

    /**
     * Nothing is done when not connected. Otherwise the string is converted with ByteUtils and the
     * bytes are kept in lastWriteByte; if conversion throws, the result carries the write-failure
     * code.
     */
    public DataBleWrite write(final Context context, String data) {
        DataBleWrite dataBleWrite = new DataBleWrite();

        if (!isConnected()) {
            return dataBleWrite;
        }

        try {
            byte[] packetByte = ByteUtils.convertStringToiByteArray(data);
            LogUtils.e("HSSEO", "write func : " + packetByte.length);
            lastWriteByte = packetByte;
        } catch (Exception e) {
            LogUtils.e(TAG, "write func. Exception ===>" + e.getLocalizedMessage());
            dataBleWrite.setResult(false);
            dataBleWrite.setResultCode(ConstantsCommunication.RT_CODE_WRITE_FAIL);
        }
        isDisconnect();
        return dataBleWrite;
    }
}
