package com.evlevan.bitbrick.app.constants;

public interface ConstantsCommunication {
	/**
	 * Name under which the bridge object is exposed to the page; the page's calls depend on this
	 * exact string.
	 */
	public final String JAVASCRIPT_BRIDGE_NAME = "bitbrick";

	public final int DEFAULT_BAUD_RATE = 38400;
	public final int DEFAULT_DATABITS = 8;
	/**
	 * 0x0A is the line-feed byte.
	 */
	public final byte DEFAULT_DELIMITER = (byte)0x0A;

	public final int PACKET_BYTE_LENGTH = 20;
	/**
	 * Twice PACKET_BYTE_LENGTH, so two characters per packet byte.
	 */
	public final int PACKET_STRING_LENGTH = 40;

	/**
	 * Data constructors compare against this exact string; any other code marks the result as
	 * failed.
	 */
	public final String RT_CODE_SUCCESS = "0000";

	//getSerialPorts return codes
	public final String RT_CODE_GETPORTS_FAIL_NOT_CONNECT = "1001";
	public final String RT_CODE_GETPORTS_FAIL_PERMISSION = "1002";
	//open return codes
	public final String RT_CODE_OPEN_FAIL_NOT_CONNECT = "2001";
	//isOpen return codes
	public final String RT_CODE_ISOPEN_NOT_CONNECT = "3002";
	//write return codes
	public final String RT_CODE_WRITE_FAIL = "4001";
	//read return codes
	public final String RT_CODE_READ_FAIL = "5001";
	//disconnect return codes
	public final String RT_CODE_DISCONNNECT_FAIL = "6001";
	//saveAs return codes
	public final String RT_CODE_SAVE_AS_FAIL = "7001";
	//delete return codes
	public final String RT_CODE_DELETE_FAIL = "8001";
}
