/*
 * View holder for one device row, which it shows as name(address) and labels "Unknown" when the
 * name is empty. Each update overload stores the object it shows, so a tap on the row's main layer
 * can report that object to the listener.
 */
package com.evlevan.bitbrick.app.ui.dialog.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothListener;
import com.evlevan.bitbrick.app.utils.LogUtils;
import com.inuker.bluetooth.library.search.SearchResult;

import io.jaldenia.smoothbluetooth.Device;

public class AdapterHolderBluetoothDevice extends RecyclerView.ViewHolder {

	private TextView tv_device;
	private DialogBluetoothListener listener;
	private Context context;
	private Device device;
	private SearchResult searchResult;

	public AdapterHolderBluetoothDevice(Context context, View itemView, DialogBluetoothListener listener) {
		super(itemView);

        LogUtils.e("HSSEO", "holderdevice : 1");

		this.context = context;
		this.listener = listener;

		LogUtils.e("HSSEO", "holderdevice : 2");
		tv_device = itemView.findViewById(R.id.tv_device);

		// A stored classic Device takes priority: the BLE callback fires only while device is
		// null, and with no listener a tap does nothing.
		itemView.findViewById(R.id.layer_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener!=null) {
					if(device!=null){
						listener.selectBluetoothDevice(device);
					}else{
						listener.selectBluetoothBLEDevice(searchResult);
					}

				}
			}
		});

		LogUtils.e("HSSEO", "holderdevice : 3");
	}


	public void update(Device device) {

	    LogUtils.e("HSSEO", "update  " + device);
        if(device!=null) {
            LogUtils.e("HSSEO", "update  " + device.getName());
        }

		// Example: a device named Brick with address X is shown as Brick(X); with an empty name it
		// is shown as Unknown(X).
		String deviceName = TextUtils.isEmpty(device.getName()) ? "Unknown" : device.getName();
		deviceName += "("+device.getAddress()+")";
		this.device = device;
		tv_device.setText(deviceName);
	}

    public void update(SearchResult device) {

        LogUtils.e("HSSEO", "update  " + device);
        if(device!=null) {
            LogUtils.e("HSSEO", "update  " + device.getName());
        }

        // Builds the label the same way as the classic overload, but stores the result in
        // searchResult, which the click handler reads only when device is null.
        String deviceName = TextUtils.isEmpty(device.getName()) ? "Unknown" : device.getName();
        deviceName += "("+device.getAddress()+")";
        this.searchResult = device;
        tv_device.setText(deviceName);
    }

}
