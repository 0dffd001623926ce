package com.evlevan.bitbrick.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Discription : 블루투스 기기 검색 중에 보여주는 로딩 팝업.
 */
public class DialogLoading extends Dialog {

	public DialogLoading(Context context) {
		super(context);
		setContentView(new ProgressBar(context));
	}
}
