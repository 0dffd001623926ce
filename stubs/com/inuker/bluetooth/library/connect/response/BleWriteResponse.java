// Stand-in for BluetoothKit (not served by the Maven registry): the answer to write: 0, or a failure code.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
