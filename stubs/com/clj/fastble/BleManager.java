// Stand-in for FastBle (not served by the Maven registry): LE scans and GATT connections over android.bluetooth.
// Every callback is made on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

    private static BleManager bleManager;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private Application context;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private Runnable scanTimeOut;

    public static BleManager getInstance() {
        if (bleManager == null) {
            bleManager = new BleManager();
        }
        return bleManager;
    }

    public void init(Application application) {
        context = application;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public void scan(final BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                for (BleDevice device : found) {
                    if (device.getMac().equals(result.getDevice().getAddress())) return;
                }
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                BleDevice device = new BleDevice(result.getDevice(), name != null ? name : result.getDevice().getName());
                found.add(device);
                callback.onScanning(device);
            }
        };
        scanTimeOut = () -> {
            cancelScan();
            callback.onScanFinished(found);
        };
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        // Only the scan time-out of the rule is used in this stub, whereas FastBle also keeps scan
        // results to the rule's service UUIDs, names and addresses.
        handler.postDelayed(scanTimeOut, scanRuleConfig.getScanTimeOut());
    }

    /**
     * Cancelling here calls no onScanFinished, unlike FastBle, whose cancelScan still ends the
     * scan with onScanFinished and the devices found so far.
     */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanTimeOut);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        callback.onStartConnect();
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            private boolean connected;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(() -> {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        callback.onConnectSuccess(bleDevice, gatt, status);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        boolean active = gatts.get(bleDevice.getMac()) != gatt;
                        if (!active) gatts.remove(bleDevice.getMac());
                        gatt.close();
                        if (connected) {
                            callback.onDisConnected(active, bleDevice, gatt, status);
                        } else {
                            callback.onConnectFail(bleDevice, new BleException("connection failed, gatt status " + status));
                        }
                        connected = false;
                    }
                });
            }
        });
        gatts.put(bleDevice.getMac(), gatt);
        return gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        BluetoothGatt gatt = gatts.remove(bleDevice.getMac());
        if (gatt != null) {
            gatt.disconnect();
        }
    }
}
