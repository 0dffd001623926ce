package com.evlevan.bitbrick.app.utils;

import com.evlevan.bitbrick.app.constants.ConstantsCommunication;

public class ByteUtils {

	/**
	 * hex 문자열("0A1B...")을 byte 배열로 변환 (2글자가 1바이트, 최대 PACKET_STRING_LENGTH 글자)
	 */
	public static byte[] convertStringToiByteArray(String packet) {
		int length = Math.min(packet.length(), ConstantsCommunication.PACKET_STRING_LENGTH) / 2;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) Integer.parseInt(packet.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * byte 배열을 hex 문자열로 변환
	 */
	public static String convertByteArrayToString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}
}
