/*
 * Chooses and opens the link to the board: a wired serial port first, otherwise a Bluetooth
 * Classic or BLE device the user picks. processGetPort tries serial ports and, when that fails,
 * shows a dialog to pick a Bluetooth type; the pick starts a scan behind a loading dialog and then
 * lists the found devices. The chosen device is remembered together with the time of the choice.
 * processConnect then opens whichever link was remembered, falling back to serial when none was,
 * and a remembered device is reused by processGetPort for three minutes.
 */
package com.evlevan.bitbrick.app.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

import com.evlevan.bitbrick.app.data.DataBase;
import com.evlevan.bitbrick.app.data.DataBleGetPorts;
import com.evlevan.bitbrick.app.data.DataBleOpen;
import com.evlevan.bitbrick.app.data.DataSerialGetPorts;
import com.evlevan.bitbrick.app.data.DataSerialOpen;
import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothList;
import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothListener;
import com.evlevan.bitbrick.app.ui.dialog.DialogCommType;
import com.evlevan.bitbrick.app.ui.dialog.DialogCommTypeListener;
import com.evlevan.bitbrick.app.ui.dialog.DialogLoading;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import io.jaldenia.smoothbluetooth.Device;
import io.jaldenia.smoothbluetooth.SmoothBluetooth;

import java.util.List;
import java.util.Map;

public class CommunicationUtils extends BaseComUtils {

    /**
     * Lazily created by getInstance, so the remembered device and its time are shared by every
     * caller.
     */
    private static CommunicationUtils communicationUtils = null;

    public static CommunicationUtils getInstance() {
        if (communicationUtils == null) {
            communicationUtils = new CommunicationUtils();
        }
        return communicationUtils;
    }

    private static final String TAG = "CommunicationUtils";

    /**
     * Time of the last device pick in milliseconds; 0 means nothing was picked, and processGetPort
     * resets it when the reuse window has passed.
     */
    private long selectedTime = 0;
    private Device selectedBluetoothDevice;
    private SearchResult selectedBluetoothBLE;
    private DialogLoading dialogLoading;

    public final static int COMM_TYPE_SERIAL = 0;
    public final static int COMM_TYPE_BLUETOOTH_CLASSIC = 1;
    public final static int COMM_TYPE_BLUETOOTH_BLE = 2;

    /**
     * Classic wins when both selections are set, and with no selection the answer is serial
     * whether or not a serial port is open.
     */
    public int getConnectedType() {
        if (selectedBluetoothDevice != null) {
            return COMM_TYPE_BLUETOOTH_CLASSIC;
        } else if (selectedBluetoothBLE != null) {
            return COMM_TYPE_BLUETOOTH_BLE;
        } else {
            return COMM_TYPE_SERIAL;
        }
    }

    /**
     * Wraps the connect result for the remembered link; for Bluetooth Classic a success code only
     * means the connect request was issued.
     */
    public DataBase processConnect(Context context) {
        LogUtils.e(TAG, "processConnect");
        if (selectedBluetoothDevice != null) {
            LogUtils.e(TAG, "processConnect -> " + "BLUETOOTH");
            return new DataBleOpen(BluetoothClassicUtils.getInstance().connect(context, selectedBluetoothDevice));
        } else if (selectedBluetoothBLE != null) {
            return new DataBleOpen(BluetoothBLEUtils.getInstance().connect(context, selectedBluetoothBLE));
        } else {
            LogUtils.e(TAG, "processConnect -> " + "SERIAL");
            return new DataSerialOpen(SerialUtils.getInstance().connect(context));
        }
    }

    /**
     * The returned object tells the caller which path was taken: an empty DataBleGetPorts when a
     * recent pick is reused, the serial result when serial ports succeed, and otherwise the failed
     * serial result while the type dialog is shown. The dialog runs on its own, so a device the
     * user picks there is only used by a later call.
     */
    public DataBase processGetPort(Context context) {
        long period = System.currentTimeMillis() - selectedTime;
        LogUtils.e(TAG, "selectedTime : " + period);
        LogUtils.e(TAG, "selectedBluetoothDevice : " + selectedBluetoothDevice);
        // 3分経っていなければ前のものを再利用
        if ((selectedTime > 0) && (period < 180000) && ((selectedBluetoothDevice != null) || (selectedBluetoothBLE != null))) {
            return new DataBleGetPorts();
        } else {
            // Clearing here sends an expired selection to a fresh serial check; e.g. a pick at t=0
            // ms is still reused at 179999 ms but is cleared at 180000 ms, where the period is no
            // longer below 180000.
            selectedTime = 0;
            selectedBluetoothDevice = null;
            selectedBluetoothBLE = null;
        }

        // Serial is tried before any Bluetooth prompt, so a working serial port is used whenever
        // no recent Bluetooth pick exists.
        DataSerialGetPorts dataSerialGetPorts = SerialUtils.getInstance().getPorts(context);
        if (dataSerialGetPorts.isSuccess()) {
            return dataSerialGetPorts;
        } else {
            DialogCommType dialogCommType = new DialogCommType(context);
            dialogCommType.setActionListener(new DialogCommTypeListener() {
                @Override
                public void selectBluetoothClassic() {
                    selectCommTypeBluetoothClassic(context);
                }

                @Override
                public void selectBluetoothBLE() {
                    selectCommTypeBluetoothBLE(context);
                }
            });
            dialogCommType.show();
            return dataSerialGetPorts;
        }
    }

    /**
     * Shows the loading dialog and scans; init replaces the forwarded listener, so this listener
     * receives the events of the scan started below. Only onDevicesFound acts, and it reads the
     * accumulated scan map rather than the batch passed in.
     */
    private void selectCommTypeBluetoothClassic(Context context) {
        loading(context);
        BluetoothClassicUtils.getInstance().init(context, new SmoothBluetooth.Listener() {
            @Override
            public void onBluetoothNotSupported() {

            }

            @Override
            public void onBluetoothNotEnabled() {
            }

            @Override
            public void onConnecting(Device device) {

            }

            @Override
            public void onConnected(Device device) {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onConnectionFailed(Device device) {

            }

            @Override
            public void onDiscoveryStarted() {

            }

            @Override
            public void onDiscoveryFinished() {
            }

            @Override
            public void onNoDevicesFound() {

            }

            @Override
            public void onDevicesFound(List<Device> deviceList, SmoothBluetooth.ConnectionCallback connectionCallback) {
                Map<String, Device> devices = BluetoothClassicUtils.getInstance().getMapScanedDevices();
                // A non-empty map opens the device list, which also hides the loading dialog;
                // otherwise the loading dialog is closed and a short toast is shown.
                if (devices.size() > 0) {
                    selectBluetoothClassicDevice(context);
                } else {
                    unloading();
                    Toast.makeText(context, "블루투스 기기가 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDataReceived(byte[] datas) {

            }
        });
        // searchStart empties the scan maps before discovery, so the size check above counts only
        // devices from this scan.
        BluetoothClassicUtils.getInstance().searchStart();
    }

    /**
     * Same flow for BLE, except that the decision waits for onSearchStopped and then reads the
     * devices BluetoothBLEUtils found.
     */
    private void selectCommTypeBluetoothBLE(Context context) {
        loading(context);
        BluetoothBLEUtils.getInstance().init(context);
        BluetoothBLEUtils.getInstance().searchStart(new SearchResponse() {
            @Override
            public void onSearchStarted() {

            }

            @Override
            public void onDeviceFounded(SearchResult device) {
            }

            @Override
            public void onSearchStopped() {
                Map<String, SearchResult> devices = BluetoothBLEUtils.getInstance().getFoundedDevices();
                if (devices.size() > 0) {
                    selectBluetoothBLEDevice(context);
                } else {
                    unloading();
                    Toast.makeText(context, "블루투스 기기가 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSearchCanceled() {

            }
        });
    }

    /**
     * Hides the loading dialog and lists Classic devices; only the Classic pick is handled,
     * stamping selectedTime so processGetPort can reuse it. Nothing connects here, processConnect
     * does that later.
     */
    private void selectBluetoothClassicDevice(Context context) {
        unloading();
        DialogBluetoothList dialogBluetoothList = new DialogBluetoothList(context, DialogBluetoothList.TYPE_CLASSIC);
        dialogBluetoothList.setActionListener(new DialogBluetoothListener() {
            @Override
            public void selectBluetoothDevice(Device device) {
                selectedTime = System.currentTimeMillis();
                selectedBluetoothDevice = device;
            }

            @Override
            public void selectBluetoothBLEDevice(SearchResult bleDevice) {

            }
        });
        dialogBluetoothList.show();
    }

    /**
     * BLE counterpart of the Classic list: only a BLE pick is stored, with its time.
     */
    private void selectBluetoothBLEDevice(Context context) {
        unloading();
        DialogBluetoothList dialogBluetoothList = new DialogBluetoothList(context, DialogBluetoothList.TYPE_BLE);
        dialogBluetoothList.setActionListener(new DialogBluetoothListener() {
            @Override
            public void selectBluetoothDevice(Device device) {
            }

            @Override
            public void selectBluetoothBLEDevice(SearchResult bleDevice) {
                selectedTime = System.currentTimeMillis();
                selectedBluetoothBLE = bleDevice;
            }
        });
        dialogBluetoothList.show();
    }

    /**
     * Keeps the existing loading dialog only when its context, unwrapped with getBaseContext, is
     * the same object as the given Context; otherwise a new dialog is built for this Context.
     */
    private void loading(Context context) {
        if (dialogLoading == null || ((ContextWrapper) dialogLoading.getContext()).getBaseContext() != context) {
            dialogLoading = new DialogLoading(context);
        }

        dialogLoading.show();
    }

    /**
     * Does nothing when loading has never been called.
     */
    private void unloading() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }
}
