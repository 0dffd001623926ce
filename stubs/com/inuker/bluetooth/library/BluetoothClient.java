// Stand-in for BluetoothKit (not served by the Maven registry): the client for searches, GATT connections, reads
// and writes, over android.bluetooth. Every response and listener call is made on the main thread;
// codes: 0 success, -1 failure; connection states are android.bluetooth.BluetoothProfile.STATE_*.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.BluetoothSearcher;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {

    public static final int REQUEST_SUCCESS = 0;
    /**
     * In this stub every failure answers REQUEST_FAILED, whereas BluetoothKit has further negative
     * codes for cases such as a time-out or a cancelled request.
     */
    public static final int REQUEST_FAILED = -1;
    // request types for clearRequest; 0 clears every type
    public static final int REQUEST_READ = 1;
    public static final int REQUEST_WRITE = 2;

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private BluetoothSearcher searcher;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean openBluetooth() {
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        searcher = new BluetoothSearcher(context, adapter, request, response);
        searcher.start();
    }

    public void stopSearch() {
        if (searcher != null) {
            searcher.cancel();
            searcher = null;
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (!statusListeners.containsKey(mac)) {
            statusListeners.put(mac, new ArrayList<BleConnectStatusListener>());
        }
        statusListeners.get(mac).add(listener);
    }

    public int getConnectStatus(String mac) {
        Connection connection = connections.get(mac);
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        disconnect(mac);
        Connection connection = new Connection(mac, options, response);
        connections.put(mac, connection);
        connection.connect();
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.close();
        }
    }

    public void write(String mac, UUID service, UUID character, final byte[] value, final BleWriteResponse response) {
        request(mac, new Request(REQUEST_WRITE, service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            void answer(int code, byte[] data) {
                response.onResponse(code);
            }
        });
    }

    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        request(mac, new Request(REQUEST_READ, service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            void answer(int code, byte[] data) {
                response.onResponse(code, data);
            }
        });
    }

    private void request(String mac, final Request request) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            handler.post(() -> request.answer(REQUEST_FAILED, null));
            return;
        }
        connection.enqueue(request);
    }

    // drops the queued requests of the type (0: all); the running one still gets its answer
    public void clearRequest(String mac, int type) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            return;
        }
        synchronized (connection) {
            Iterator<Request> queued = connection.requests.iterator();
            while (queued.hasNext()) {
                if (type == 0 || queued.next().type == type) {
                    queued.remove();
                }
            }
        }
    }

    // a read or a write of one characteristic, waiting for its turn on the connection
    private abstract static class Request {
        final int type;
        final UUID service;
        final UUID character;

        Request(int type, UUID service, UUID character) {
            this.type = type;
            this.service = service;
            this.character = character;
        }

        // sends the request to the device; false when it could not be sent
        abstract boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        abstract void answer(int code, byte[] data);
    }

    private class Connection extends BluetoothGattCallback {
        private final String mac;
        private final BleConnectOptions options;
        private final Runnable timeout = this::failAttempt;
        private BleConnectResponse connectResponse;
        // requests run one at a time, in order: the next starts when the running one's answer has been delivered
        private final LinkedList<Request> requests = new LinkedList<>();
        private Request running;
        private boolean delivering;
        private BluetoothGatt gatt;
        private int state = BluetoothProfile.STATE_DISCONNECTED;
        private int connectTries;
        private int discoverTries;

        Connection(String mac, BleConnectOptions options, BleConnectResponse connectResponse) {
            this.mac = mac;
            this.options = options;
            this.connectResponse = connectResponse;
        }

        void connect() {
            connectTries++;
            setState(BluetoothProfile.STATE_CONNECTING);
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
            handler.postDelayed(timeout, options.getConnectTimeout());
        }

        private void discover() {
            discoverTries++;
            handler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            if (!gatt.discoverServices()) {
                handler.removeCallbacks(timeout);
                failAttempt();
            }
        }

        // a time-out or a failure: try again while the options allow, else answer the failure
        private void failAttempt() {
            if (state == BluetoothProfile.STATE_CONNECTED && discoverTries <= options.getServiceDiscoverRetry()) {
                discover();
                return;
            }
            closeGatt();
            if (state != BluetoothProfile.STATE_CONNECTED && connectTries <= options.getConnectRetry()) {
                connect();
                return;
            }
            connections.remove(mac);
            setState(BluetoothProfile.STATE_DISCONNECTED);
            answerConnect(REQUEST_FAILED, null);
        }

        private void answerConnect(int code, BleGattProfile profile) {
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, profile);
            }
        }

        void close() {
            closeGatt();
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }

        private void closeGatt() {
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            failRequests();
        }

        synchronized void enqueue(Request request) {
            requests.add(request);
            if (running == null && !delivering) {
                next();
            }
        }

        /**
         * A started read or write has no time-out in this stub, so a device that never answers
         * holds up the queue until the gatt closes; BluetoothKit fails such a request with its
         * time-out code after a fixed wait.
         */
        private synchronized void next() {
            running = requests.poll();
            if (running == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = find(running.service, running.character);
            if (characteristic == null || !running.start(gatt, characteristic)) {
                handler.post(() -> answer(REQUEST_FAILED, null));
            }
        }

        // on the main thread: delivers the running request's answer, then starts the next one
        private void answer(int code, byte[] data) {
            Request request;
            synchronized (this) {
                request = running;
                if (request == null) {
                    return;
                }
                running = null;
                delivering = true;
            }
            request.answer(code, data);
            synchronized (this) {
                delivering = false;
                if (running == null) {
                    next();
                }
            }
        }

        // the gatt is gone: the running request and the queued ones fail
        private synchronized void failRequests() {
            if (running != null) {
                requests.addFirst(running);
                running = null;
            }
            for (final Request request : requests) {
                handler.post(() -> request.answer(REQUEST_FAILED, null));
            }
            requests.clear();
        }

        private void setState(int newState) {
            if (state == newState) {
                return;
            }
            state = newState;
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners != null) {
                for (BleConnectStatusListener listener : new ArrayList<>(listeners)) {
                    listener.onConnectStatusChanged(mac, newState);
                }
            }
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService gattService = gatt == null || state != BluetoothProfile.STATE_CONNECTED ? null : gatt.getService(service);
            return gattService == null ? null : gattService.getCharacteristic(character);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt changed, final int status, final int newState) {
            handler.post(() -> {
                if (changed != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(timeout);
                    setState(BluetoothProfile.STATE_CONNECTED);
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectResponse != null) {
                        handler.removeCallbacks(timeout);
                        failAttempt();
                    } else {
                        connections.remove(mac);
                        close();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt discovered, final int status) {
            handler.post(() -> {
                if (discovered != gatt || connectResponse == null) {
                    return;
                }
                handler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    answerConnect(REQUEST_SUCCESS, new BleGattProfile(discovered.getServices()));
                } else {
                    failAttempt();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> answer(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt read, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> answer(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, value));
        }
    }
}
