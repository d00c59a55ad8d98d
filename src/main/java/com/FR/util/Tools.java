package com.FR.util;

/**
 * Byte helpers for the log.
 */
public class Tools {

	/** One byte as two upper-case hex digits: -60 gives C4. */
	public static String byteToHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** The bytes as hex digits, two a byte. */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHexString(b));
		}
		return sb.toString();
	}
}
