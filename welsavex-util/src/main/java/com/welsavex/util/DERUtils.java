/*
 * Turns raw bytes into lowercase hex text, two digits per byte.
 */
package com.welsavex.util;

/**
 * DER/二进制数据的格式转换。
 */
public class DERUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * 将字节转换为十六进制字串（小写，每字节两位）
	 * 
	 * @param bytes
	 *            字节数据
	 * @return 十六进制字串
	 */
	public static String BytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift handles negative bytes. For 0xff the byte is -1, -1 >> 4
			// stays -1, and & 0x0f gives 15, so the digit is 'f'.
			sb.append(HEX[(bytes[i] >> 4) & 0x0f]);
			sb.append(HEX[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}
}
