package com.evlevan.bitbrick.app.data;

/**
 * Contract for bridge responses: a success flag plus the full response serialised as JSON.
 */
public interface WrapperDataBase {
	/**
	 * Json 형태로 반환
	 */
	String getJsonData();
	
	/**
	 * 결과가 성공인지 실패인지 반환
	 */
	boolean isSuccess();
}
