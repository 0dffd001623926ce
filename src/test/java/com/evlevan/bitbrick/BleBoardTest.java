/*
 * Runs a bitBrick over BLE through the JavaScriptBridge. search() goes from getPorts through the
 * comm-type dialog and the BLE scan. pickBoard() chooses the board in the list and opens it, and
 * boardGatt() accepts the GATT connection on the board's side and offers a service. The tests
 * cover writes, a write queued behind an unanswered one, reconnection after a failed write,
 * closing on disconnect, a board that never answers, and a search that finds nothing. Writes are
 * checked as the last bytes on the shadow GATT, and reads come back through the bridge as Base64.
 */
package com.evlevan.bitbrick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothList;
import com.evlevan.bitbrick.app.ui.dialog.DialogLoading;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.web.JavaScriptBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import static com.evlevan.bitbrick.TestApp.bridge;
import static com.evlevan.bitbrick.TestApp.code;
import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.read;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleBoardTest {

    private static final String BOARD = "00:11:22:33:44:55";
    /**
     * The characteristic boardGatt offers first; the service and the second characteristic get new
     * random UUIDs on each call.
     */
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /** getPorts with no USB device, "Bluetooth BLE" in the dialog, a search that finds the given devices, to its end. */
    private static void search(JavaScriptBridge bridge, String... addresses) throws Exception {
        assertEquals("1001", code(bridge.getPorts()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bluetooth_ble).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (String address : addresses) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName("bitBrick " + address);
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }
        // Seventeen seconds of main-looper time run the delayed tasks due in that span, so the
        // scan ends and the list or the no-device toast appears before the helper returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
    }

    /** The board accepts the connection that open() started and offers its service: the characteristic first. */
    private static BluetoothGatt boardGatt(int connection) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD);
        // connection indexes the GATT objects made for the board, one per connect: 0 for the first
        // open, 1 after a reconnect.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(connection);
        BluetoothGattService board = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        board.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC, 0x0A, 0x11));
        board.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), 0x0A, 0x11));
        // The service is added before connect, so it is in place when the connection is reported.
        shadowOf(gatt).addDiscoverableService(board);
        gatt.connect(); // the stack reports the connection made
        idle();
        return gatt;
    }

    private static void pickBoard(JavaScriptBridge bridge) throws Exception {
        search(bridge, BOARD);
        DialogBluetoothList list = (DialogBluetoothList) ShadowDialog.getLatestDialog();
        RecyclerView recycler = list.findViewById(R.id.recycler_list);
        // Only one device was found, so child 0 of the list is the board.
        recycler.getChildAt(0).findViewById(R.id.layer_main).performClick();
        // After a board is picked, getPorts succeeds where it gave 1001 before, and open("0")
        // returns at once; boardGatt completes the connection later.
        assertEquals("0000", code(bridge.getPorts()));
        assertEquals("0000", code(bridge.open("0")));
    }

    @Test
    public void boardOverBle() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);
        pickBoard(bridge);
        BluetoothGatt gatt = boardGatt(0);
        assertEquals("0000", code(bridge.isOpen()));

        assertEquals("0000", code(bridge.write("0102A0")));
        // "0102A0" goes out as one byte per hex pair: 0x01, 0x02, 0xA0.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0}, shadowOf(gatt).getLatestWrittenBytes());
        // the page writes again before the first write is answered: the second waits its turn
        assertEquals("0000", code(bridge.write("0B")));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0}, shadowOf(gatt).getLatestWrittenBytes());
        idle();
        assertArrayEquals(new byte[]{0x0B}, shadowOf(gatt).getLatestWrittenBytes());
        // read gives the Base64 of the bytes last written, here the single byte 0x0B.
        assertEquals(Base64.encodeToString(new byte[]{0x0B}, Base64.DEFAULT), read(bridge));
        assertEquals("0000", code(bridge.write("0C")));
        idle();
        assertArrayEquals(new byte[]{0x0C}, shadowOf(gatt).getLatestWrittenBytes());

        assertEquals("0000", code(bridge.disconnect()));
        idle();
        // The disconnect reaches the GATT only after idle, and it closes it rather than leaving it
        // for reuse.
        assertTrue(shadowOf(gatt).isClosed());
        // after disconnect the board is closed: a write neither goes out nor reconnects
        assertEquals("3002", code(bridge.isOpen()));
        bridge.write("0D");
        idle();
        // The board still has exactly one GATT object, the one from the first open.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD)).getBluetoothGatts().size());
    }

    @Test
    public void boardOutOfRangeIsNotOpen() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);
        pickBoard(bridge);
        // boardGatt is never called here, so the board never reports a connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // every connect try times out

        assertEquals("3002", code(bridge.isOpen()));
        // write still answers 0000 while isOpen reports 3002.
        assertEquals("0000", code(bridge.write("01")));
    }

    @Test
    public void failedWriteReconnects() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);
        pickBoard(bridge);
        BluetoothGatt gatt = boardGatt(0);

        // The next characteristic write on this GATT reports failure.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        bridge.write("01");
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        // A second GATT object for the same address shows that the failure closed the first
        // connection and started a new one.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD)).getBluetoothGatts().size());

        // Index 1 is the connection made after the failure.
        BluetoothGatt again = boardGatt(1);
        assertEquals("0000", code(bridge.write("0203")));
        idle();
        assertArrayEquals(new byte[]{2, 3}, shadowOf(again).getLatestWrittenBytes());
        assertEquals(Base64.encodeToString(new byte[]{2, 3}, Base64.DEFAULT), read(bridge));
    }

    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        MainActivity activity = start();
        // No addresses are given, so the scan reports no device before it ends.
        search(bridge(activity));

        assertEquals("블루투스 기기가 없습니다.", ShadowToast.getTextOfLatestToast());
        DialogLoading loading = (DialogLoading) ShadowDialog.getLatestDialog();
        // The spinner is dismissed when a search ends without devices.
        assertFalse(loading.isShowing());

        // a search from a new activity shows a spinner of its own, not the one bound to the first window
        search(bridge(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertNotSame(loading, ShadowDialog.getLatestDialog());
    }
}
