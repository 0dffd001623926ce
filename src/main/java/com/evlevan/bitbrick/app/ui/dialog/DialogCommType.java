/*
 * Modal dialog that asks the user to pick classic Bluetooth or BLE and passes the choice to the
 * listener set through setActionListener. It cannot be cancelled, so tapping one of its two
 * buttons is the only way to close it.
 */
package com.evlevan.bitbrick.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.bitbrick.R;

public class DialogCommType extends Dialog implements View.OnClickListener {

	private DialogCommTypeListener actionListener;
	private ViewGroup layer_progress;
	private Context context;

	public DialogCommType(Context context) {
		super(context, true, (OnCancelListener) null);
		this.context = context;
		initialize();
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public DialogCommType setActionListener(DialogCommTypeListener listener) {
		this.actionListener = listener;
		return this;
	}

	private void initialize() {
		setContentView(R.layout.dialog_comm_type);
		// Replaces the cancelable flag given to super, so back presses and outside taps do not
		// close the dialog.
		setCancelable(false);

		layer_progress = findViewById(R.id.layer_progress);
		// Hidden from the start; nothing in this class makes it visible.
		layer_progress.setVisibility(View.GONE);

		findViewById(R.id.btn_bluetooth_classic).setOnClickListener(this);
		findViewById(R.id.btn_bluetooth_ble).setOnClickListener(this);
	}

	@Override
	public void onClick(View view){
		// Dismisses before calling the listener; with no listener set, a tap only closes the
		// dialog.
		dismiss();
		switch (view.getId()) {
			case R.id.btn_bluetooth_ble:
				if (actionListener!=null) actionListener.selectBluetoothBLE();
				break;
			case R.id.btn_bluetooth_classic:
				if (actionListener!=null) actionListener.selectBluetoothClassic();
				break;
		}
	}


}
