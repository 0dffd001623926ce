// Stand-in for BluetoothKit (not served by the Maven registry): runs the steps of a SearchRequest in order over
// android.bluetooth (LE scans and classic discoveries) and reports each device found once.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothSearcher {

    private final Context context;
    private final BluetoothAdapter adapter;
    private final List<SearchRequest.Step> steps;
    private final SearchResponse response;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> foundAddresses = new HashSet<>();
    private final Runnable nextStep = this::nextStep;
    private int stepIndex = -1;
    private boolean running;
    private boolean receiving;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice(), result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            found(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
        }
    };

    public BluetoothSearcher(Context context, BluetoothAdapter adapter, SearchRequest request, SearchResponse response) {
        this.context = context;
        this.adapter = adapter;
        this.steps = request.getSteps();
        this.response = response;
    }

    public void start() {
        running = true;
        response.onSearchStarted();
        nextStep();
    }

    public void cancel() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(nextStep);
        stopStep();
        running = false;
        response.onSearchCanceled();
    }

    private void nextStep() {
        stopStep();
        stepIndex++;
        if (stepIndex >= steps.size()) {
            running = false;
            response.onSearchStopped();
            return;
        }
        SearchRequest.Step step = steps.get(stepIndex);
        if (adapter != null && step.lowEnergy) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
        } else if (adapter != null) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiving = true;
            adapter.startDiscovery();
        }
        handler.postDelayed(nextStep, step.duration);
    }

    private void stopStep() {
        if (adapter == null || stepIndex < 0 || stepIndex >= steps.size()) {
            return;
        }
        if (steps.get(stepIndex).lowEnergy) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } else if (receiving) {
            adapter.cancelDiscovery();
            context.unregisterReceiver(receiver);
            receiving = false;
        }
    }

    private void found(BluetoothDevice device, String name) {
        if (running && foundAddresses.add(device.getAddress())) {
            response.onDeviceFounded(new SearchResult(name != null ? name : device.getName(), device.getAddress()));
        }
    }
}
