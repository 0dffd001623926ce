// Stand-in for BluetoothKit (not served by the Maven registry): the answer to read: 0 and the value, or a failure code.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
