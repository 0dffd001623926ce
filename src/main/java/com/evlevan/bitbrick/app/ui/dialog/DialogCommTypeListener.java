package com.evlevan.bitbrick.app.ui.dialog;

/**
 * Discription : 통신 타입 선택 이벤트를 비동기로 받을 리스너.
 */
public interface DialogCommTypeListener {

	/**
	 * Exactly one of these runs per click, after the dialog is dismissed.
	 */
	void selectBluetoothClassic();
	void selectBluetoothBLE();

}
