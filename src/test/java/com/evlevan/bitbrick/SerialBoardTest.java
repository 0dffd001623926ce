/*
 * Runs a bitBrick over USB serial through the JavaScriptBridge. attachBoard() registers a USB
 * device with the shadow UsbManager. getPorts, open, write, read and disconnect are then checked
 * against the shadow connection that SerialUtils holds. A second test, with no device attached,
 * checks the failure code of each call and the dialog getPorts shows.
 */
package com.evlevan.bitbrick;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import com.evlevan.bitbrick.app.ui.dialog.DialogCommType;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.SerialUtils;
import com.evlevan.bitbrick.web.JavaScriptBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.evlevan.bitbrick.TestApp.bridge;
import static com.evlevan.bitbrick.TestApp.code;
import static com.evlevan.bitbrick.TestApp.field;
import static com.evlevan.bitbrick.TestApp.idleUntil;
import static com.evlevan.bitbrick.TestApp.read;
import static com.evlevan.bitbrick.TestApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SerialBoardTest {

    /** The bitBrick: vendor 0x16D0, product 0x087E, one data interface with bulk IN (20-byte packets) and OUT endpoints. */
    private static void attachBoard(Context context) {
        // A single CDC data interface; under USB's direction bit, 0x81 is an IN endpoint and 0x02
        // an OUT one.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 20, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "bitBrick", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        // The serial "7" is given both to the builder and to the reader stub; getPorts later
        // reports it as port 7.
        UsbDevice board = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x16D0, 0x087E, 0, 0, 0, "bitBrick", "bitBrick", "1.0",
                new UsbConfiguration[]{configuration}, "7", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "7";
                    }
                });
        // The true argument registers the device with permission already granted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(board, true);
    }

    @Test
    public void boardOverUsbSerial() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);
        attachBoard(activity);

        JSONObject ports = new JSONObject(bridge.getPorts());
        assertEquals("0000", ports.getString("resultCode"));
        assertEquals(7, ports.getJSONArray("body").getJSONObject(0).getInt("port"));
        // Before open, isOpen reports 3002 even though the port is listed.
        assertEquals("3002", code(bridge.isOpen()));
        assertEquals("0000", code(bridge.open("0")));
        assertEquals("0000", code(bridge.isOpen()));

        // The connection is read by reflection from the usbConnection field of SerialUtils.
        UsbDeviceConnection connection = (UsbDeviceConnection) field(SerialUtils.getInstance(), "usbConnection");
        assertEquals("0000", code(bridge.write("0102A0FF")));
        byte[] sent = new byte[4];
        // readOutgoingData fills the 4-byte array with what write sent out.
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0, (byte) 0xFF}, sent);

        // "bitBrick board state" is 20 bytes long, the IN endpoint's packet size.
        byte[] boardState = "bitBrick board state".getBytes();
        shadowOf(connection).writeIncomingData(boardState);
        // Incoming data reaches read only later, so the test idles until read gives a value.
        idleUntil(() -> !read(bridge).isEmpty());
        assertEquals(Base64.encodeToString(boardState, Base64.DEFAULT), read(bridge));

        assertEquals("0000", code(bridge.disconnect()));
        // After disconnect, isOpen is back to 3002.
        assertEquals("3002", code(bridge.isOpen()));
    }

    @Test
    public void withoutBoardGetPortsFailsAndAsksForBluetooth() throws Exception {
        MainActivity activity = start();
        JavaScriptBridge bridge = bridge(activity);

        assertEquals("1001", code(bridge.getPorts()));
        // Besides code 1001, getPorts opens the DialogCommType dialog for choosing a Bluetooth
        // link.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogCommType);
        assertEquals("2001", code(bridge.open("0")));
        assertEquals("4001", code(bridge.write("01")));
        // With no port open, each call fails with its own code: open 2001, write 4001, read 5001.
        assertEquals("5001", code(bridge.read()));
    }
}
