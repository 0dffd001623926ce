/*
 * Base for result objects that each turn into JSON with result, resultCode and body keys. Subclass
 * constructors set both fields, and the setters let callers change them before serialization.
 */
package com.evlevan.bitbrick.app.data;

public abstract class DataBase implements WrapperDataBase {
	public final static String KEY_RESULT = "result";
	public final static String KEY_RESULT_CODE = "resultCode";
	public final static String KEY_BODY = "body";

	public final static String KEY_PACKET = "packet";
	public final static String KEY_PORT = "port";

	protected boolean result;
	protected String resultCode;
	
	public void setResult(boolean result) {
		this.result = result;
	}
	
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
}
