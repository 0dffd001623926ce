package com.evlevan.bitbrick.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;
import com.evlevan.bitbrick.app.data.DataBase;
import com.evlevan.bitbrick.app.data.DataBleDisconnect;
import com.evlevan.bitbrick.app.data.DataBleGetPorts;
import com.evlevan.bitbrick.app.data.DataBleIsOpen;
import com.evlevan.bitbrick.app.data.DataBleOpen;
import com.evlevan.bitbrick.app.data.DataBleRead;
import com.evlevan.bitbrick.app.data.DataBleWrite;
import com.evlevan.bitbrick.app.data.DataSerialDelete;
import com.evlevan.bitbrick.app.data.DataSerialDisconnect;
import com.evlevan.bitbrick.app.data.DataSerialGetPorts;
import com.evlevan.bitbrick.app.data.DataSerialIsOpen;
import com.evlevan.bitbrick.app.data.DataSerialOpen;
import com.evlevan.bitbrick.app.data.DataSerialRead;
import com.evlevan.bitbrick.app.data.DataSerialSaveAs;
import com.evlevan.bitbrick.app.data.DataSerialWrite;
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
    public MainActivity mainActivity;

    public JavaScriptBridge(Context context, AdvancedWebView advancedWebView) {
        this.context = context;
        this.advancedWebView = advancedWebView;
    }

    @JavascriptInterface
    public String getPorts() {
        LogUtils.e("getports", "getports!!");
        DataBase dataBase = CommunicationUtils.getInstance().processGetPort(context);

        if (dataBase instanceof DataBleGetPorts) {
            return ((DataBleGetPorts) dataBase).getJsonData();
        }
        return ((DataSerialGetPorts) dataBase).getJsonData();
    }

    @JavascriptInterface
    public String open(String index) {
        DataBase dataBase = CommunicationUtils.getInstance().processConnect(context);

        if (dataBase instanceof DataBleOpen) {
            return ((DataBleOpen) dataBase).getJsonData();
        }
        return ((DataSerialOpen) dataBase).getJsonData();
    }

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
            if (BluetoothClassicUtils.getInstance().isConnected()) {
                dataBleIsOpen = new DataBleIsOpen();
            } else {
                dataBleIsOpen = new DataBleIsOpen(ConstantsCommunication.RT_CODE_ISOPEN_NOT_CONNECT);
            }
            return dataBleIsOpen.getJsonData();
        }
    }

    @JavascriptInterface
    public String write(String packet) {
        DataSerialWrite dataSerialWrite;
        DataBleWrite dataBleWrite;

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            dataSerialWrite = SerialUtils.getInstance().write(context, packet);
            return dataSerialWrite.getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            dataBleWrite = BluetoothBLEUtils.getInstance().write(context, packet);
            return dataBleWrite.getJsonData();

        } else {
            dataBleWrite = BluetoothClassicUtils.getInstance().write(context, packet);
            return dataBleWrite.getJsonData();
        }
    }

    @JavascriptInterface
    public String read() {
        DataSerialRead dataSerialRead;
        DataBleRead dataBleRead;

        int type = CommunicationUtils.getInstance().getConnectedType();

        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            dataSerialRead = SerialUtils.getInstance().read(context);
            return dataSerialRead.getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            dataBleRead = BluetoothBLEUtils.getInstance().read(context);
            return dataBleRead.getJsonData();

        } else {
            dataBleRead = BluetoothClassicUtils.getInstance().read(context);
            return dataBleRead.getJsonData();
        }
    }

    @JavascriptInterface
    public String disconnect() {
        DataSerialDisconnect dataSerialDisconnect;
        DataBleDisconnect dataBleDisconnect;

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            dataSerialDisconnect = SerialUtils.getInstance().disconnect();
            return dataSerialDisconnect.getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            dataBleDisconnect = BluetoothBLEUtils.getInstance().disconnect();
            return dataBleDisconnect.getJsonData();

        } else {
            dataBleDisconnect = BluetoothClassicUtils.getInstance().disconnect();
            return dataBleDisconnect.getJsonData();
        }
    }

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

    @JavascriptInterface
    public String save(String fileName, String extType, int curIdx, int totalCnt, int packetSize, byte[] data) throws UnsupportedEncodingException {

        DataSerialSaveAs dataSerialSaveAs;

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            dataSerialSaveAs = SerialUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data);
            return dataSerialSaveAs.getJsonData();
        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            dataSerialSaveAs = BluetoothBLEUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data);
            return dataSerialSaveAs.getJsonData();
        } else {
            dataSerialSaveAs = BluetoothClassicUtils.getInstance().save(mainActivity, totalCnt, curIdx, fileName, extType, data);
            return dataSerialSaveAs.getJsonData();
        }
    }

    @JavascriptInterface
    public String delete() {
        DataSerialDelete dataSerialDelete;

        int type = CommunicationUtils.getInstance().getConnectedType();
        if (type == CommunicationUtils.COMM_TYPE_SERIAL) {
            dataSerialDelete = SerialUtils.getInstance().delete(mainActivity);
            return dataSerialDelete.getJsonData();

        } else if (type == CommunicationUtils.COMM_TYPE_BLUETOOTH_BLE) {
            dataSerialDelete = BluetoothBLEUtils.getInstance().delete(mainActivity);
            return dataSerialDelete.getJsonData();

        } else {
            dataSerialDelete = BluetoothClassicUtils.getInstance().delete(mainActivity);
            return dataSerialDelete.getJsonData();
        }
    }
}
