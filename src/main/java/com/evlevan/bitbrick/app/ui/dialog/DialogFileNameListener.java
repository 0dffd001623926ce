package com.evlevan.bitbrick.app.ui.dialog;

/**
 * Discription : 명령어 저장시 파일명을 받을 리스너.
 */
public interface DialogFileNameListener {

	/**
	 * done and cancel are the two outcomes of the file name prompt.
	 */
	void done(String paramName);
	void cancel();

}
