/*
 * Runs a bitBrick over Bluetooth Classic through the JavaScriptBridge. startDiscovery() goes from
 * getPorts to the Classic button in the comm-type dialog, and found() broadcasts the events
 * discovery sends for each device. After discovery finishes, the test picks the board from the
 * list, opens it and writes into the socket's output. It then feeds packets into the socket's
 * input, checks which one read returns, and disconnects. Reflection into BluetoothClassicUtils
 * reaches the socket and the connected device, which have no accessors in this code.
 */
package com.evlevan.bitbrick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothList;
import com.evlevan.bitbrick.app.ui.dialog.DialogLoading;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.BluetoothClassicUtils;
import com.evlevan.bitbrick.web.JavaScriptBridge;

import io.jaldenia.smoothbluetooth.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

import static com.evlevan.bitbrick.TestApp.bridge;
import static com.evlevan.bitbrick.TestApp.code;
import static com.evlevan.bitbrick.TestApp.field;
import static com.evlevan.bitbrick.TestApp.idle;
import static com.evlevan.bitbrick.TestApp.idleUntil;
import static com.evlevan.bitbrick.TestApp.read;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicBoardTest {

    /** getPorts with no USB device, then "Bluetooth Classic" in the dialog that it shows. */
    private static void startDiscovery(MainActivity activity, JavaScriptBridge bridge) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("1001", code(bridge.getPorts()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bluetooth_classic).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
    }

    private static void found(MainActivity activity, String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The same ACTION_FOUND broadcast, with device and name extras, that discovery sends for
        // each device it finds.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name));
    }

    @Test
    public void boardOverBluetoothClassic() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);
        startDiscovery(activity, bridge);
        found(activity, "00:11:22:33:44:55", "bitBrick_E33E");
        found(activity, "66:77:88:99:AA:BB", "phone");
        // This broadcast ends discovery; idle lets the activity hide the spinner and show the
        // list.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        DialogBluetoothList list = (DialogBluetoothList) ShadowDialog.getLatestDialog();
        RecyclerView recycler = list.findViewById(R.id.recycler_list);
        // Both devices are listed, the phone included, so the board is found by its row text, name
        // then address in brackets, not by its position.
        assertEquals(2, recycler.getAdapter().getItemCount());
        View board = null;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View item = recycler.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_device)).getText().toString().equals("bitBrick_E33E(00:11:22:33:44:55)")) {
                board = item;
            }
        }
        board.findViewById(R.id.layer_main).performClick();
        // Picking a row closes the list.
        assertFalse(list.isShowing());

        assertEquals("0000", code(bridge.getPorts()));
        assertEquals("0000", code(bridge.open("0")));
        // open() returns before the socket is connected, so the test idles until isConnected turns
        // true.
        idleUntil(() -> BluetoothClassicUtils.getInstance().isConnected());
        assertEquals("0000", code(bridge.isOpen()));

        // The socket sits in the socket field of mSmoothBluetooth, and connectedBleDevice holds
        // the device that was connected.
        BluetoothSocket socket = (BluetoothSocket) field(field(BluetoothClassicUtils.getInstance(), "mSmoothBluetooth"), "socket");
        assertEquals("00:11:22:33:44:55", ((Device) field(BluetoothClassicUtils.getInstance(), "connectedBleDevice")).getAddress());
        assertEquals("0000", code(bridge.write("0A0B0C")));
        byte[] sent = new byte[3];
        // read returns 3, so exactly the three bytes of "0A0B0C" reached the socket.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C}, sent);

        // The string is 17 bytes long, the one length kept as a board state.
        byte[] boardPacket = "17-byte packet..!".getBytes();
        shadowOf(socket).getInputStreamFeeder().write(boardPacket);
        // The packet reaches read only after the socket's reader handles it, so the test idles
        // until read gives something.
        idleUntil(() -> !read(bridge).isEmpty());
        assertEquals(Base64.encodeToString(boardPacket, Base64.DEFAULT), read(bridge));

        // only 17-byte packets are board states: a shorter one leaves the last state
        shadowOf(socket).getInputStreamFeeder().write(Arrays.copyOf(boardPacket, 5));
        InputStream fromBoard = socket.getInputStream();
        // The test waits until the input stream is drained, then sleeps 100 ms and idles, so the
        // 5-byte packet is handled before the state is checked.
        idleUntil(() -> available(fromBoard) == 0);
        Thread.sleep(100);
        idle();
        assertEquals(Base64.encodeToString(boardPacket, Base64.DEFAULT), read(bridge));

        assertEquals("0000", code(bridge.disconnect()));
        idle();
        assertFalse(BluetoothClassicUtils.getInstance().isConnected());
        assertFalse(socket.isConnected());
    }

    /**
     * Wraps any exception from available() as an AssertionError, so the call fits inside the
     * idleUntil condition.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void discoveryThatFindsNothingSaysSo() throws Exception {
        MainActivity activity = start();
        startDiscovery(activity, bridge(activity));
        DialogLoading loading = (DialogLoading) ShadowDialog.getLatestDialog();
        // No ACTION_FOUND is sent before discovery ends.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        assertEquals("블루투스 기기가 없습니다.", ShadowToast.getTextOfLatestToast());
        // An empty discovery shows the no-device toast and hides the spinner taken before the
        // broadcast.
        assertFalse(loading.isShowing());
    }
}
