/*
 * Drives BLE2Utils directly under Robolectric, without the bridge or any dialog. The scan helper
 * switches the shadow adapter on and lets init() start a scan. It then feeds named devices through
 * the scan callback that init() registered and runs the main looper past the scan's end. Each test
 * then checks what getPorts and connect report, and the first one also makes and tears down a GATT
 * connection to the device it found.
 */
package com.evlevan.bitbrick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.BLE2Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLE2UtilsTest {

    /** init() scans; the scan finds the named devices and ends at its time-out. */
    private static BLE2Utils scan(MainActivity activity, String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BLE2Utils.getInstance().init(activity);
        // init() must have run first, because it is what registers the callback taken here.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (int i = 0; i < names.length; i++) {
            // Each address ends in its index, so the second name, "bitBrick_E33E" in the first
            // test, lands on 00:11:22:33:44:51, the address that test looks up.
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return BLE2Utils.getInstance();
    }

    @Test
    public void connectsToTheBitBrickFound() throws Exception {
        BLE2Utils ble = scan(start(), "speaker", "bitBrick_E33E");

        assertTrue(ble.getPorts(null).isSuccess());
        assertEquals("0000", ble.connect(null));
        BluetoothDevice board = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:51");
        // Index 0 is the GATT object made by the only connect call so far.
        BluetoothGatt gatt = shadowOf(board).getBluetoothGatts().get(0);
        gatt.connect(); // the stack reports the connection made
        idle();
        assertTrue(ble.isConnected());
        assertTrue(ble.write(null, "0102").isSuccess());

        // disconnect alone does not deliver the change; idle runs the queued callbacks before
        // isConnected and the closed GATT are checked.
        ble.disconnect();
        idle();
        assertFalse(ble.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void withoutBitBrickThereIsNoPortToConnect() throws Exception {
        BLE2Utils ble = scan(start(), "speaker");

        // With only "speaker" found, getPorts fails with resultCode 1001 and a single port entry
        // of 0, and connect returns 2001.
        assertEquals("{\"result\":false,\"resultCode\":\"1001\",\"body\":[{\"port\":0}]}", ble.getPorts(null).getJsonData());
        assertEquals("2001", ble.connect(null));
    }
}
