/*
 * Discovery registers a broadcast receiver that collects each found device once per address. When
 * discovery ends, the receiver unregisters itself and hands the listener a copy of the list
 * together with a callback whose connectTo starts a connection. A connection is opened on its own
 * daemon thread, published in socket, and then read on that same thread until it closes. send
 * writes to whichever socket is current, disconnect and each new connect close it, and only the
 * reader of the current socket reports its loss.
 */
package io.jaldenia.smoothbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// Bluetooth Classic manager: discovery of devices and a serial-port (SPP) RFCOMM connection to one of them.
// Every listener call is made on the main thread.
public class SmoothBluetooth {

    /**
     * The well-known Serial Port Profile service UUID; the remote device must offer a service
     * record with it for the RFCOMM connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Handed out with the found devices; calling connectTo on it runs connect for the chosen
     * device.
     */
    public interface ConnectionCallback {
        void connectTo(Device device);
    }

    public interface Listener {
        void onBluetoothNotSupported();

        void onBluetoothNotEnabled();

        void onConnecting(Device device);

        void onConnected(Device device);

        void onDisconnected();

        void onConnectionFailed(Device device);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onNoDevicesFound();

        void onDevicesFound(List<Device> deviceList, ConnectionCallback connectionCallback);

        void onDataReceived(byte[] datas);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Null on hardware without Bluetooth, which doDiscovery reports through
     * onBluetoothNotSupported.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Device> devices = new ArrayList<>();
    private final ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void connectTo(Device device) {
            connect(device);
        }
    };
    /**
     * Tracks whether the receiver is registered, so that it is never registered twice and never
     * unregistered when it is not registered, which Android rejects with an exception.
     */
    private boolean receiving;
    /**
     * Volatile because the connect thread writes it while send and disconnect read it from other
     * threads.
     */
    private volatile BluetoothSocket socket;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (Device device : devices) {
                    // A device found again with the same address is ignored, so the first name
                    // seen for it is kept.
                    if (device.getAddress().equals(bluetoothDevice.getAddress())) return;
                }
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // The name from the broadcast comes first, then the device's own name; both can be
                // missing, which leaves the name null.
                devices.add(new Device(name != null ? name : bluetoothDevice.getName(), bluetoothDevice.getAddress()));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The receiver is dropped before any listener calls. With nothing found, the
                // listener gets onDiscoveryFinished, then onNoDevicesFound, then onDevicesFound
                // with an empty list.
                stopReceiving();
                listener.onDiscoveryFinished();
                if (devices.isEmpty()) {
                    listener.onNoDevicesFound();
                }
                // A copy, so the clear in a later doDiscovery does not change the list the
                // listener holds.
                listener.onDevicesFound(new ArrayList<>(devices), connectionCallback);
            }
        }
    };

    public SmoothBluetooth(Context context, Listener listener) {
        // The application context keeps the receiver registration and this object from holding on
        // to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void doDiscovery() {
        if (adapter == null) {
            listener.onBluetoothNotSupported();
            return;
        }
        if (!adapter.isEnabled()) {
            listener.onBluetoothNotEnabled();
            return;
        }
        // Results of an earlier run are dropped. A second call while a discovery is running keeps
        // the one registration and starts again.
        devices.clear();
        if (!receiving) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            receiving = true;
        }
        adapter.startDiscovery();
        listener.onDiscoveryStarted();
    }

    /**
     * Unregistering right away means the finished broadcast is never seen, so a cancelled
     * discovery reports neither onDiscoveryFinished nor onDevicesFound.
     */
    public void cancelDiscovery() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        stopReceiving();
    }

    private void stopReceiving() {
        if (receiving) {
            context.unregisterReceiver(receiver);
            receiving = false;
        }
    }

    /**
     * onConnecting is posted before the old socket is closed, and the blocking connect runs off
     * the calling thread.
     */
    private void connect(final Device device) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnecting(device);
            }
        });
        // The old socket is closed without onDisconnected, because its reader finds socket no
        // longer equal to it and skips disconnect.
        closeSocket();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket connecting = null;
                try {
                    // Discovery is cancelled first because Android advises against connecting
                    // while a discovery is running.
                    adapter.cancelDiscovery();
                    connecting = adapter.getRemoteDevice(device.getAddress()).createRfcommSocketToServiceRecord(SPP_UUID);
                    connecting.connect();
                } catch (IOException e) {
                    // connecting is still null if creating the socket threw; closeQuietly accepts
                    // null.
                    closeQuietly(connecting);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionFailed(device);
                        }
                    });
                    return;
                }
                // Published before onConnected is posted, so send works from that callback on.
                socket = connecting;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected(device);
                    }
                });
                // From here this daemon thread serves as the reader for the new socket.
                receive(connecting);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // reads the socket until it closes; each read goes to onDataReceived
    private void receive(BluetoothSocket connected) {
        byte[] buffer = new byte[1024];
        try {
            InputStream inputStream = connected.getInputStream();
            int length;
            // read blocks until at least one byte arrives and returns -1 at the end of the stream.
            // Chunks follow the stream, not messages: 10 bytes sent may arrive as 4 and then 6.
            while ((length = inputStream.read(buffer)) > 0) {
                // Copied because buffer is overwritten by the next read while the posted runnable
                // is still waiting.
                final byte[] datas = Arrays.copyOf(buffer, length);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataReceived(datas);
                    }
                });
            }
        } catch (IOException e) {
            // the socket was closed or the connection lost
        }
        // If disconnect or a new connect has already closed this socket, socket no longer equals
        // it, so there is no second onDisconnected and a newer socket is not touched.
        if (socket == connected) {
            disconnect();
        }
    }

    public void send(byte[] data) throws IOException {
        // A single read of socket, so a concurrent disconnect cannot turn it null between the
        // check and the write; writing to a closed socket throws IOException to the caller.
        BluetoothSocket connected = socket;
        if (connected == null) {
            throw new IOException("not connected");
        }
        connected.getOutputStream().write(data);
    }

    public void disconnect() {
        // onDisconnected is reported only when a socket was open, so calling disconnect twice
        // reports once.
        if (closeSocket()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected();
                }
            });
        }
    }

    private boolean closeSocket() {
        // The socket is taken and cleared before it is closed, so readers of socket stop seeing
        // it; the result tells whether one was open.
        BluetoothSocket connected = socket;
        socket = null;
        closeQuietly(connected);
        return connected != null;
    }

    private static void closeQuietly(BluetoothSocket bluetoothSocket) {
        try {
            if (bluetoothSocket != null) bluetoothSocket.close();
        } catch (IOException e) {
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
