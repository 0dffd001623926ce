/*
 * Carries one serial read result and the packet text that was received. getJsonData nests the
 * packet as body.packet, for example {"result":true,"resultCode":"0000","body":{"packet":"..."}}.
 * The packet starts as an empty string, so the key is present even if setPacket is never called.
 */
package com.evlevan.bitbrick.app.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;

public class DataSerialRead extends DataBase {
	private String packet = "";
	
	public DataSerialRead() {
		this.result = true;
		this.resultCode = ConstantsCommunication.RT_CODE_SUCCESS;
	}
	
	/**
	 * A failure code such as RT_CODE_READ_FAIL sets result to false; the packet remains empty
	 * unless it is set.
	 */
	public DataSerialRead(String resultCode) {
		if(resultCode.equals(ConstantsCommunication.RT_CODE_SUCCESS) == true) {
			this.result = true;
			this.resultCode = resultCode;
		} else {
			this.result = false;
			this.resultCode = resultCode;
		}
	}
	
	public void setPacket (String packet) {
		this.packet = packet;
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
			JSONObject jsonPacket = new JSONObject();
			jsonPacket.put(KEY_PACKET, packet);
			json.put(KEY_BODY, jsonPacket);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
