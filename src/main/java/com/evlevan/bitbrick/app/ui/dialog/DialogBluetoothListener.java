package com.evlevan.bitbrick.app.ui.dialog;

import com.inuker.bluetooth.library.search.SearchResult;

import io.jaldenia.smoothbluetooth.Device;

/**
 * Discription : 기기 연결 선택 팝업에서 비동기로 해당 기기를 받을 리스너.
 */
public interface DialogBluetoothListener {

	/**
	 * Called with the picked classic device. BLE picks arrive through selectBluetoothBLEDevice
	 * instead.
	 */
	void selectBluetoothDevice(Device device);

	void selectBluetoothBLEDevice(SearchResult device);

}
