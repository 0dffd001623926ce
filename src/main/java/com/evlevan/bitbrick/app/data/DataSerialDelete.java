/*
 * Turns the outcome of a delete into JSON with result, resultCode and an always-empty body object.
 * Success comes from the no-argument constructor or the code "0000"; any other code, such as
 * RT_CODE_DELETE_FAIL, gives false.
 */
package com.evlevan.bitbrick.app.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;

public class DataSerialDelete extends DataBase {

	public DataSerialDelete() {
		this.result = true;
		this.resultCode = ConstantsCommunication.RT_CODE_SUCCESS;
	}
	
	/**
	 * The equals call is made on the argument, so passing null throws NullPointerException instead
	 * of producing a failed result.
	 */
	public DataSerialDelete(String resultCode) {
		if(resultCode.equals(ConstantsCommunication.RT_CODE_SUCCESS) == true) {
			this.result = true;
			this.resultCode = resultCode;
		} else {
			this.result = false;
			this.resultCode = resultCode;
		}
	}
	
	@Override
	public boolean isSuccess() {
		return result;
	}
	
	@Override
	public String getJsonData() {
		JSONObject json = new JSONObject();
		
		try {
			json.put(KEY_RESULT, result);
			json.put(KEY_RESULT_CODE, resultCode);
			JSONObject jsonBody = new JSONObject();
			json.put(KEY_BODY, jsonBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
