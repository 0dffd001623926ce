// Stand-in for BluetoothKit (not served by the Maven registry): told of each change of a device's connection state (android.bluetooth.BluetoothProfile.STATE_*).
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
