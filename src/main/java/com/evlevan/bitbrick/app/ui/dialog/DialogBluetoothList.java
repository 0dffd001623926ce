/*
 * Shows a list of Bluetooth devices that an earlier scan has already found, either classic devices
 * or BLE results depending on the type fixed at construction. Each call to show() copies the
 * current contents of the matching scan singleton's device map into the adapter before the dialog
 * appears. A tap on a row travels from the row holder through the adapter's listener to the inner
 * listener built in initialize, which reports the device to actionListener and then dismisses the
 * dialog.
 */
package com.evlevan.bitbrick.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.ui.dialog.adapter.AdapterBluetoothDevice;
import com.evlevan.bitbrick.app.utils.BluetoothBLEUtils;
import com.evlevan.bitbrick.app.utils.BluetoothClassicUtils;
import com.evlevan.bitbrick.app.utils.LogUtils;
import com.inuker.bluetooth.library.search.SearchResult;

import io.jaldenia.smoothbluetooth.Device;

import java.util.ArrayList;

public class DialogBluetoothList extends Dialog {

	/**
	 * Any type value other than TYPE_CLASSIC takes the BLE branch in show().
	 */
	public static final int TYPE_CLASSIC = 0;
	public static final int TYPE_BLE = 1;

	private int type = TYPE_CLASSIC;
	private DialogBluetoothListener actionListener;
	private Context context;

	private RecyclerView recycler_list;
	private AdapterBluetoothDevice adapterBluetoothDevice;

	public DialogBluetoothList(Context context, int type) {
		super(context, true, (OnCancelListener) null);
		this.context = context;
		this.type = type;
		// Runs in the constructor so the adapter exists before show() fills it.
		initialize();
	}

	@Override
	public void show() {
		if (type == TYPE_CLASSIC) {
			// The map values are copied into a new list, so later changes to the scan map do not
			// reach the rows until the next show().
			ArrayList<Device> datas = new ArrayList<>(BluetoothClassicUtils.getInstance().getMapScanedDevices().values());
			adapterBluetoothDevice.addAllTypeClassic(datas);
		} else {
			ArrayList<SearchResult> datas = new ArrayList<>(BluetoothBLEUtils.getInstance().getFoundedDevices().values());
			adapterBluetoothDevice.addAllTypeBLE(datas);
		}

		super.show();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Returns this so it can be chained after the constructor; the field is read at tap time, so
	 * it can be set any time before a row is tapped.
	 */
	public DialogBluetoothList setActionListener(DialogBluetoothListener listener) {
		this.actionListener = listener;
		return this;
	}

	private void initialize() {
		setContentView(R.layout.dialog_bluetooth_list);

		recycler_list = findViewById(R.id.recycler_list);

		LogUtils.e("hsseo", "initialize. : " + recycler_list);
        // Whether or not actionListener is set, a tap always dismisses the dialog; with no
        // listener the choice is simply dropped.
        adapterBluetoothDevice = new AdapterBluetoothDevice(context, new DialogBluetoothListener() {
            @Override
            public void selectBluetoothDevice(io.jaldenia.smoothbluetooth.Device device) {
                if (actionListener!=null) actionListener.selectBluetoothDevice(device);
                dismiss();
            }

            @Override
            public void selectBluetoothBLEDevice(SearchResult device) {
                if (actionListener!=null) actionListener.selectBluetoothBLEDevice(device);
                dismiss();
            }
        });

		recycler_list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		recycler_list.setHasFixedSize(true);
		recycler_list.setAdapter(adapterBluetoothDevice);

	}


}
