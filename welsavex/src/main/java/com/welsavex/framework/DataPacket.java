/*
 * Builds, writes and reads a transaction packet: a 4-byte big-endian total length, a 2-byte
 * status, a 2-byte field count, then each field as NameValuePair encodes it. Fields sit in an
 * NVRepository in insertion order; add skips null or empty names and values, and getValue returns
 * the first field whose name matches ignoring case. serialize and getInstance must run under the
 * same NameValuePair _BIGDATA_ setting, because it decides how wide each value length is on the
 * wire.
 */
package com.welsavex.framework;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 交易数据包 
 *          2字节1个字段，多个数据字段.
 *          应用保证每个字段的顺序
 *
 */
public class DataPacket { /*
							 * 与NameValuePair的长度字
							 * 是不是一致，否则可以调用 相同的函数
							 */

	static void int2bytes(int n, byte[] ab) {
		// Big-endian: 0x01020304 gives ab[0]=0x01 through ab[3]=0x04.
		ab[3] = (byte) (0xff & n);
		ab[2] = (byte) ((0xff00 & n) >> 8);
		ab[1] = (byte) ((0xff0000 & n) >> 16);
		ab[0] = (byte) ((0xff000000 & n) >> 24);
	}

	static int bytes2int(byte[] b) {
		int s = 0;
		s = b[0] & 0xff;
		s = s << 8 | b[1] & 0xff;
		s = s << 8 | b[2] & 0xff;
		s = s << 8 | b[3] & 0xff;
		return s;
	}

	private int m_status = 0x0; /* 不会大于 32768 六位 */

	private NVRepository m_anvp = new NVRepository();

	public void setStatus(int s) {
		m_status = s;
	}

	public int getStatus() {
		return m_status;
	}

	public NVRepository getNVRepository() {
		return m_anvp;
	}

	/**
	 * 把DataPacket中的数据拆成字符串返回。用于调试
	 * 
	 * @return DataPacket所有数据拼成的字符串
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[STATUS]=[0x" + Integer.toHexString(m_status).toUpperCase()
				+ "]\n");

		int iLimit = m_anvp.size();
		if (iLimit > 0) {
			for (int i = 0; i < iLimit; i++) {
				sb.append("["
						+ ((m_anvp.elementAt(i)).getName()).toString() + "]=[");
				sb.append((new String(m_anvp.elementAt(i).getValue()) + "]\n"));
			}
		}
		return sb.toString();
	}

	/**
	 * 序列化转成字节流
	 * 
	 * @return 序列化字节流长度
	 */
	public int serialize(OutputStream os) throws IOException {
		// The 4 counts the status and field-count bytes but not the length prefix itself, so an
		// empty packet writes length 4 followed by 4 more bytes.
		int nTotal = 4 + m_anvp.getSize(); /* length */
		if (nTotal > Integer.MAX_VALUE) {
			throw new IllegalStateException();
		}

		byte[] ab = new byte[4];
		int2bytes(nTotal, ab);
		os.write(ab);

		// Only the low 16 bits of the status are written.
		NameValuePair.short2bytes(m_status, ab);
		os.write(ab, 0, 2);

		NameValuePair.short2bytes(m_anvp.size(), ab);
		os.write(ab, 0, 2);

		int iLast = m_anvp.size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = m_anvp.elementAt(i);
			nvp.serialize(os);
		}
		return nTotal;

	}

	/**
	 * 添加1个字段，名称或值为空时不加入
	 * 
	 * @param name
	 *            : 字段名称
	 * @param value
	 *            : 字段值 value
	 */
	public void add(String name, String value) {
		if (name == null || name.length() <= 0) {
			return;
		}

		if (value == null || value.length() <= 0) {
			return;
		}

		m_anvp.add(new NameValuePair(name, value));
	}

	/**
	 * 清空所有
	 */
	public void clearAll() {
		// Removes from the front until the repository is empty, then resets the status to 0.
		while (m_anvp.size() > 0) {
			m_anvp.remove(0);
		}
		m_status = 0;
	}

	public static DataPacket getInstance(InputStream is) throws IOException,
			EOFException {
		DataPacket dp = new DataPacket();
		byte[] ab = new byte[8192];
		NameValuePair.read(is, ab, 0, 4);
		int nTotal = bytes2int(ab);
		if (nTotal > Integer.MAX_VALUE) {
			return null;
		}
		// A length below 4 cannot hold the status and field count.
		if (nTotal < 4) {
			throw new IOException("invalid packet length: " + nTotal);
		}
		// Only the first two bytes of ab are used after this point; field bytes are read by
		// NameValuePair.getInstance.
		if (ab.length > nTotal) {
			ab = null;
			ab = new byte[nTotal];
		}

		NameValuePair.read(is, ab, 0, 2);
		dp.m_status = NameValuePair.bytes2short(ab);

		NameValuePair.read(is, ab, 0, 2);
		// Masking reads the count as unsigned, so bytes FF FF mean 65535 fields, not -1.
		int nvl = NameValuePair.bytes2short(ab) & 0xffff;
		for (int i = 0; i < nvl; i++) {
			NameValuePair nvp = NameValuePair.getInstance(is);
			dp.getNVRepository().add(nvp);
		}

		return dp;
	}
	
	public static String getValue(String name, DataPacket dp){
		String value = null;

		NVRepository nvInput = dp.getNVRepository().find(name);
		if (nvInput.size() == 0)
			return null;
		// Only the first match counts, and the value bytes are decoded with the platform default
		// charset.
		value = new String(nvInput.elementAt(0).getValue());
		if (value.length() <= 0) {
			return null;
		}
		return value;
	}

	public String getValue(String name) {
		String value = null;

		NVRepository nvInput = m_anvp.find(name);
		if (nvInput.size() == 0)
			return null;
		value = new String(nvInput.elementAt(0).getValue());
		if (value.length() <= 0) {
			return null;
		}
		return value;
	}

} /* End of DataPacket */
