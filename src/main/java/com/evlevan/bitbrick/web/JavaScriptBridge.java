/*
 * Exposes serial and Bluetooth device operations to JavaScript in a WebView, and every annotated
 * method returns a JSON string built by a result object's getJsonData. Apart from port listing and
 * opening, each method first asks the CommunicationUtils singleton for the connected type. It then
 * forwards the call to the SerialUtils, BluetoothBLEUtils or BluetoothClassicUtils singleton for
 * that type, so the page never picks the transport itself. Transport state lives in those
 * singletons, not in this bridge.
 */
package com.evlevan.bitbrick.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataBleIsOpen;
import com.evlevan.bitbrick.app.data.DataSerialIsOpen;
import com.evlevan.bitbrick.app.ui.page.MainActivity;
import com.evlevan.bitbrick.app.utils.BluetoothBLEUtils;
import com.evlevan.bitbrick.app.utils.BluetoothClassicUtils;
import com.evlevan.bitbrick.app.utils.CommunicationUtils;
import com.evlevan.bitbrick.app.utils.LogUtils;
import com.evlevan.bitbrick.app.utils.SerialUtils;

import java.io.UnsupportedEncodingException;

// Connected type: 0 = serial, 2 = BLE, anything else = classic Bluetooth
public class JavaScriptBridge {
    private static final String TAG = "JavaScriptBridge";
    private boolean isBluetooth = true;
    private Context context;
    private AdvancedWebView advancedWebView;
    /**
     * Handed to the save and delete calls in place of context; this class never assigns it, so
     * whoever creates the bridge sets it before those calls run.
     */
    public MainActivity mainActivity;

    /**
     * Keeps the context that the port listing, connect, write and read calls forward.
     */
    public JavaScriptBridge(Context context, AdvancedWebView advancedWebView) {
        this.context = context;
        this.advancedWebView = advancedWebView;
    }

    /**
     * Port discovery is delegated to processGetPort with the stored context, and its result is
     * serialized to JSON for the page.
     */
    @JavascriptInterface
    public String getPorts() {
        LogUtils.e("getports", "getports!!");
        return CommunicationUtils.getInstance().processGetPort(context).getJsonData();
    }

    /**
     * The connection is made by processConnect using only the stored context, and its result's
     * JSON is returned.
     */
    @JavascriptInterface
    public String open(String index) {
        return CommunicationUtils.getInstance().processConnect(context).getJsonData();
    }

    /**
     * Reports connection state for the transport of the connected type: a no-argument result
     * object when that transport's isConnected is true, otherwise one built with
     * RT_CODE_ISOPEN_NOT_CONNECT.
     */
    @JavascriptInterface
    public String isOpen() {
        DataSerialIsOpen dataSerialIsOpen;
        DataBleIsOpen dataBleIsOpen;

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            if (SerialUtils.getInstance().isConnected()) {
                dataSerialIsOpen = new DataSerialIsOpen();
            } else {
                dataSerialIsOpen = new DataSerialIsOpen(ConstantsCommunication.RT_CODE_ISOPEN_NOT_CONNECT);
            }
            return dataSerialIsOpen.getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            if (BluetoothBLEUtils.getInstance().isConnected()) {
                dataBleIsOpen = new DataBleIsOpen();
            } else {
                dataBleIsOpen= new DataBleIsOpen(ConstantsCommunication.RT_CODE_ISOPEN_NOT_CONNECT);
            }
            return dataBleIsOpen.getJsonData();


        } else {
            // Classic Bluetooth also answers with DataBleIsOpen, so the page gets the same result
            // type for both Bluetooth kinds.
            if (BluetoothClassicUtils.getInstance().isConnected()) {
                dataBleIsOpen = new DataBleIsOpen();
            } else {
                dataBleIsOpen = new DataBleIsOpen(ConstantsCommunication.RT_CODE_ISOPEN_NOT_CONNECT);
            }
            return dataBleIsOpen.getJsonData();
        }
    }

    /**
     * The packet string is passed to the connected transport's write along with the context, and
     * the transport's result becomes the returned JSON.
     */
    @JavascriptInterface
    public String write(String packet) {
        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().write(context, packet).getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().write(context, packet).getJsonData();

        } else {
            return BluetoothClassicUtils.getInstance().write(context, packet).getJsonData();
        }
    }

    /**
     * Reads from whichever transport the connected type selects, passing the context, and returns
     * that transport's result as JSON.
     */
    @JavascriptInterface
    public String read() {
        int type = CommunicationUtils.getInstance().getConnectedType();

        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().read(context).getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().read(context).getJsonData();

        } else {
            return BluetoothClassicUtils.getInstance().read(context).getJsonData();
        }
    }

    /**
     * Closes the transport selected by the connected type; unlike the other calls, no context is
     * passed.
     */
    @JavascriptInterface
    public String disconnect() {
        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().disconnect().getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().disconnect().getJsonData();

        } else {
            return BluetoothClassicUtils.getInstance().disconnect().getJsonData();
        }
    }

    /**
     * Whole-file save: name, extension and bytes go to the selected transport's save together with
     * mainActivity.
     */
    @JavascriptInterface
    public String save(String name, String ext, byte[] data) throws UnsupportedEncodingException {
        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().save(mainActivity, name, ext, data).getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().save(mainActivity, name, ext, data).getJsonData();

        } else {
            return BluetoothClassicUtils.getInstance().save(mainActivity, name, ext, data).getJsonData();
        }
    }

    /**
     * Chunked save: the JavaScript argument order differs from the transport's, which takes
     * totalCnt before curIdx and both before the file name. For example, save("log", "txt", 2, 5,
     * 512, bytes) reaches the transport as save(mainActivity, 5, 2, "log", "txt", bytes).
     */
    @JavascriptInterface
    public String save(String fileName, String extType, int curIdx, int totalCnt, int packetSize, byte[] data) throws UnsupportedEncodingException {

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data).getJsonData();
        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data).getJsonData();
        } else {
            return BluetoothClassicUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data).getJsonData();
        }
    }

    /**
     * Delete goes to the selected transport with mainActivity and no other arguments.
     */
    @JavascriptInterface
    public String delete() {
        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            return SerialUtils.getInstance().delete(mainActivity).getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            return BluetoothBLEUtils.getInstance().delete(mainActivity).getJsonData();

        } else {
            return BluetoothClassicUtils.getInstance().delete(mainActivity).getJsonData();
        }
    }
}
