/*
 * Singleton Bluetooth link built on a BluetoothClient that scans, connects by address and
 * exchanges packets with one GATT characteristic. init must run first, since it creates the client
 * that every other method uses. searchStart fills foundedDevices and passes finds to a caller's
 * listener; connect then chooses the characteristic and marks the link active. Each write is sent
 * asynchronously. On success it is followed by a read of the same characteristic, whose Base64
 * text becomes lastBoardState for read to return. A failed write sets lastestCode, which blocks
 * further writes and triggers a reconnect that clears it on success.
 */
package com.evlevan.bitbrick.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataBleDisconnect;
import com.evlevan.bitbrick.app.data.DataBleGetPorts;
import com.evlevan.bitbrick.app.data.DataBleRead;
import com.evlevan.bitbrick.app.data.DataBleWrite;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothBLEUtils extends BaseComUtils {

    private static final String TAG = "BLEUtils";

    private static BluetoothBLEUtils bluetoothBLEUtils = null;
    private Context context = null;
    private BluetoothClient mClient;
    /**
     * Keyed by device address, so a device reported again replaces its earlier entry; every
     * searchStop clears it.
     */
    private Map<String, SearchResult> foundedDevices = new HashMap<>();
    private SearchResult connectedSearchResult;
    /**
     * Set by a successful connect just before connectedSearchResult, so write relies on both being
     * filled once isConnected is true.
     */
    private BleGattService bleGattService;
    private BleGattCharacter bleGattCharacter;
    boolean isRead = false;
    private int count = 0;
    /**
     * Status code of the last write response. Any nonzero value makes write return without sending
     * until a successful connect resets it to 0.
     */
    int lastestCode = 0;

    public static BluetoothBLEUtils getInstance() {
        if (bluetoothBLEUtils == null) {
            bluetoothBLEUtils = new BluetoothBLEUtils();
        }
        return bluetoothBLEUtils;
    }

    /**
     * Returns the live map, so callers see later additions and the clear done by searchStop.
     */
    public Map<String, SearchResult> getFoundedDevices() {
        return foundedDevices;
    }

    /**
     * Creates the client and asks for Bluetooth to be switched on; every later call on mClient
     * depends on this having run.
     */
    public void init(Context activity) {
        this.context = activity;
        mClient = new BluetoothClient(activity);
        mClient.openBluetooth();
    }

    public boolean isConnected() {
        return connectedSearchResult != null;
    }

    public boolean isDisconnect() {
        return lastReadTime == 0l || System.currentTimeMillis() - lastReadTime > 1000;
    }

    /**
     * Stops any earlier search, which also empties foundedDevices, then scans LE for 3000 ms three
     * times, classic for 5000 ms and LE for 2000 ms. Only device finds and the stop event reach
     * listener, which may be null; start and cancel are only logged.
     */
    public void searchStart(final SearchResponse listener) {
        searchStop();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 3)
                .searchBluetoothClassicDevice(5000)
                .searchBluetoothLeDevice(2000)
                .build();
        mClient.search(request, new SearchResponse() {
                    @Override
                    public void onSearchStarted() {
                        LogUtils.e("hsseo", "onSearchStarted : ");
                    }

                    @Override
                    public void onDeviceFounded(final SearchResult device) {
                        foundedDevices.put(device.getAddress(), device);
                        LogUtils.e("hsseo", "foundedDevices : " + foundedDevices.size());
                        if (listener != null) {
                            listener.onDeviceFounded(device);
                        }
                        LogUtils.e("hsseo", "name : " + device.getName());
                    }

                    @Override
                    public void onSearchStopped() {
                        LogUtils.e("hsseo", "onSearchStopped : ");
                        if (listener != null) {
                            listener.onSearchStopped();
                        }
                    }

                    @Override
                    public void onSearchCanceled() {
                        LogUtils.e("hsseo", "onSearchCanceled : ");
                    }
                }
        );
    }

    public void searchStop() {
        foundedDevices.clear();
        mClient.stopSearch();
    }

    public DataBleGetPorts getPorts(Context context) {
        return new DataBleGetPorts();
    }

    /**
     * Registers a status listener that only logs. It then connects with 3 retries and a 30000 ms
     * timeout, plus 3 retries and a 20000 ms timeout for service discovery. Success is returned
     * before the connection finishes; the link counts as connected only once the response code is
     * 0.
     */
    public String connect(Context context, final SearchResult searchResult) {
        mClient.registerConnectStatusListener(searchResult.getAddress(), new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {
                LogUtils.e(TAG, "onConnectStatusChanged : " + mClient.getConnectStatus(mac));
            }
        });

        final String macAddress = searchResult.getAddress();
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 연接失败重试次数
                .setConnectTimeout(30000)   // 연接超时时间
                .setServiceDiscoverRetry(3)  // 발현失败重试次数
                .setServiceDiscoverTimeout(20000)  // 발현超时时间
                .build();
        mClient.connect(macAddress, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code == 0) {
                    // use the last service and its first characteristic
                    int count = data.getServices().size();
                    bleGattService = data.getServices().get(count - 1);
                    UUID tempUUID = bleGattService.getUUID();
                    for (BleGattCharacter tmpBleGattCharacter : data.getService(tempUUID).getCharacters()) {
                        LogUtils.e("HSSEO", "tmpBleGattCharacter uuid : " + tmpBleGattCharacter.getUuid());
                    }
                    bleGattCharacter = data.getService(tempUUID).getCharacters().get(0);
                    LogUtils.e("HSSEO", "bleGattCharacter descriptoer : " + bleGattCharacter.getDescriptors().size());
                    // The link is marked active only after the service and characteristic are
                    // stored. lastestCode is reset so that writes blocked by an earlier failure
                    // resume.
                    connectedSearchResult = searchResult;
                    lastestCode = 0;
                }
            }
        });
        return ConstantsCommunication.RT_CODE_SUCCESS;
    }

    /**
     * The catch also covers a null connectedSearchResult when nothing is connected. The link is
     * marked closed either way, while lastestCode is left as it was.
     */
    public DataBleDisconnect disconnect() {
        try {
            mClient.disconnect(connectedSearchResult.getAddress());
        } catch (Exception e) {
        }
        connectedSearchResult = null;
        return new DataBleDisconnect();
    }

    /**
     * Stamps lastReadTime before checking the link, so polling keeps isDisconnect false even while
     * disconnected. When connected it returns the Base64 state cached by the last write read-back,
     * or an empty packet.
     */
    public DataBleRead read(final Context context) {

        LogUtils.e(TAG, "read function..!! -> start");
        lastReadTime = System.currentTimeMillis();
        DataBleRead data = new DataBleRead();
        if (!isConnected()) {
            LogUtils.e(TAG, "read function..!! -> 0");
            return data;
        }
        String packet = "";
        if (!TextUtils.isEmpty(lastBoardState)) {
            packet = lastBoardState;
        }

        data.setPacket(packet);
        LogUtils.e(TAG, "read function..!! -> 1");
        LogUtils.e(TAG, "read function..!! -> 2");
        return data;
    }

    /**
     * Drops the write when not connected or while an earlier write failure is pending. The
     * returned object is built before the asynchronous write completes, so it does not carry the
     * write's outcome.
     */
    public DataBleWrite write(final Context context, String data) {
        DataBleWrite dataBleWrite = new DataBleWrite();


        if (!isConnected()) {
            return dataBleWrite;
        }

        if(lastestCode != 0)
            return dataBleWrite;
        byte[] packetByte = ByteUtils.convertStringToiByteArray(data);

        mClient.write(connectedSearchResult.getAddress(), bleGattService.getUUID(), bleGattCharacter.getUuid(), packetByte, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // Recorded before the branch, so a failure blocks later writes until the reconnect
                // below succeeds.
                lastestCode = code;
                if (code == 0) {
                    LogUtils.e(TAG, "WRITE REQUEST_SUCCESS : " + code);
                    mClient.clearRequest(connectedSearchResult.getAddress(), 1);
                    // read back the board state after a successful write
                    mClient.read(connectedSearchResult.getAddress(), bleGattService.getUUID(), bleGattCharacter.getUuid(), new BleReadResponse() {
                        @Override
                        public void onResponse(int code, byte[] data) {
                            if (code == 0) {
                                LogUtils.e(TAG, "WRITE REQUEST_SUCCESS READ : " + code + " / " + ByteUtils.convertByteArrayToString(data));
                                // The raw bytes become Base64 text in lastBoardState, which read
                                // returns as the packet.
                                lastBoardState = new String(Base64.encode(data, Base64.DEFAULT));
                            }
                        }
                    });
                } else {
                    if (connectedSearchResult != null) {
                        LogUtils.e(TAG, "WRITE REQUEST_FAIL : " + code + " > " + mClient.getConnectStatus(connectedSearchResult.getAddress()));
                        // Reconnects to the same device. The write gate stays closed until that
                        // connect reports code 0.
                        connect(context, connectedSearchResult);
                    }
                }
            }
        });
        return dataBleWrite;
    }
}
