/*
 * RecyclerView adapter that holds either classic Device rows or BLE SearchResult rows. The type
 * field decides which list getItemCount and onBindViewHolder read. Each addAll method sets type,
 * empties both lists, refills one of them and then notifies. Every row uses the same holder and
 * layout and gets the listener passed to the constructor, so a tap goes straight to that listener.
 */
package com.evlevan.bitbrick.app.ui.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.bitbrick.R;
import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothList;
import com.evlevan.bitbrick.app.ui.dialog.DialogBluetoothListener;
import com.inuker.bluetooth.library.search.SearchResult;

import io.jaldenia.smoothbluetooth.Device;

import java.util.ArrayList;

public class AdapterBluetoothDevice extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public static final int CLICK_TYPE_CATEGORY = 0;

	private Context context;
	private DialogBluetoothListener listener;
	private ArrayList<Device> datasClassic = new ArrayList<>();
	private ArrayList<SearchResult> datasBLE = new ArrayList<>();
	private int type = DialogBluetoothList.TYPE_CLASSIC;

	public AdapterBluetoothDevice(Context context, DialogBluetoothListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		// The view type is ignored, so every row is built from list_item_bluetooth with the same
		// holder.
		return new AdapterHolderBluetoothDevice(context, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_bluetooth, viewGroup, false), listener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof AdapterHolderBluetoothDevice) {
			AdapterHolderBluetoothDevice bluetoothDevice = (AdapterHolderBluetoothDevice) holder;
			// Position indexes the same list that getItemCount measured, because both checks read
			// the same type field.
			if (type == DialogBluetoothList.TYPE_CLASSIC) {
				bluetoothDevice.update(datasClassic.get(position));
			} else {
				bluetoothDevice.update(datasBLE.get(position));
			}

		}
	}


	@Override
	public int getItemCount() {
		if (type == DialogBluetoothList.TYPE_CLASSIC) {
			if (datasClassic == null) return 0;
			return datasClassic.size();
		} else {
			if (datasBLE == null) return 0;
			return datasBLE.size();
		}
	}

	public void addAllTypeClassic(ArrayList<Device> datas) {
		// Example: after addAllTypeBLE with three results, calling this with an empty list sets
		// type to classic and clears both lists, so getItemCount returns 0.
		type = DialogBluetoothList.TYPE_CLASSIC;

		if (datasClassic == null) datasClassic = new ArrayList<>();
		if (datasBLE == null) datasBLE = new ArrayList<>();

		datasBLE.clear();
		datasClassic.clear();
		// Null or empty input leaves the list empty rather than failing.
		if (datas != null && datas.size() > 0) {
			datasClassic.addAll(datas);
		}
		// Rebinds every row, because both the type and the whole list may have changed.
		notifyDataSetChanged();
	}

	public void addAllTypeBLE(ArrayList<SearchResult> datas) {
		type = DialogBluetoothList.TYPE_BLE;

		if (datasBLE == null) datasBLE = new ArrayList<>();
		if (datasClassic == null) datasClassic = new ArrayList<>();

		datasClassic.clear();
		datasBLE.clear();
		if (datas != null && datas.size() > 0) {
			datasBLE.addAll(datas);
		}
		notifyDataSetChanged();
	}


}
