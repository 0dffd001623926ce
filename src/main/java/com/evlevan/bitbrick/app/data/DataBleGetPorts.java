/*
 * Collects port numbers and turns them into JSON whose body is an array of {"port":n} objects, one
 * per number added. Callers build the object with a result code, add ports one at a time, then
 * call getJsonData.
 */
package com.evlevan.bitbrick.app.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;

public class DataBleGetPorts extends DataBase {
	private ArrayList<Integer> connectedPorts = new ArrayList<Integer>();
	public String debugMessage = "";

	public DataBleGetPorts() {
		this.result = true;
		this.resultCode = ConstantsCommunication.RT_CODE_SUCCESS;
	}

	/**
	 * A code other than "0000", for example RT_CODE_GETPORTS_FAIL_PERMISSION, sets result to
	 * false.
	 */
	public DataBleGetPorts(String resultCode) {
		if (resultCode.equals(ConstantsCommunication.RT_CODE_SUCCESS) == true) {
			this.result = true;
			this.resultCode = resultCode;
		} else {
			this.result = false;
			this.resultCode = resultCode;
		}
	}

	/**
	 * Only strings that parse as integers are kept; "3" adds 3, while "COM3" or null is dropped
	 * without notice.
	 */
	public void addSerialPortNo (String port) {
		try {
			connectedPorts.add(Integer.parseInt(port));
		} catch (Exception e) {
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
			JSONArray jsonArray = new JSONArray();
			// Ports keep the order they were added; adding "1" then "3" gives body
			// [{"port":1},{"port":3}], and with no ports the body is [].
			for (int ports : connectedPorts) {
				JSONObject jsonPort = new JSONObject();
				jsonPort.put(KEY_PORT, ports);
				jsonArray.put(jsonPort);
			}
			json.put(KEY_BODY, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
