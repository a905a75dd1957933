/*
 * Encodes one named field as bytes and decodes it back: a 2-byte name length, the name in the
 * platform default charset, a value length of 2 bytes (old protocol) or 4 bytes (new protocol),
 * then the value. The process-wide _BIGDATA_ flag picks the width. It starts from the _BIGDATA_
 * system property and setVersion can change it, so writer and reader must agree on it. getSize,
 * serialize and getInstance all branch on this flag, and DataPacket uses them to compute its
 * packet length and to build its field list.
 */
package com.welsavex.framework;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NameValuePair {

	/**
	 * true表示采用新协议（值长度4字节），false表示采用老协议（值长度2字节）
	 */
	static boolean _BIGDATA_ = false;

	static {
		// _BIGDATA_ becomes true only when the property equals "true" ignoring case; VERSION only
		// decides whether the chosen mode is printed.
		String strBigData = System.getProperty("_BIGDATA_");
		String strVersion = System.getProperty("VERSION");

		if (strBigData != null && strBigData.compareToIgnoreCase("true") == 0) {
			if (strVersion != null
					&& strVersion.compareToIgnoreCase("true") == 0) {
				System.out.println("采用新协议版本");
			}
			_BIGDATA_ = true;
		} else {
			if (strVersion != null
					&& strVersion.compareToIgnoreCase("true") == 0) {
				System.out.println("采用老协议版本");
			}
			_BIGDATA_ = false;
		}
	}

	/**
	 * 1 selects 2-byte value lengths and 2 selects 4-byte ones; any other number leaves the mode
	 * unchanged.
	 */
	public static void setVersion(int version) {
		if (version == 2)
			_BIGDATA_ = true;
		else if (version == 1)
			_BIGDATA_ = false;
	}

	/* 2字节存储最大值 */
	static void short2bytes(int n, byte[] ab) {
		// Big-endian: 0x1234 gives ab[0]=0x12 and ab[1]=0x34, and bits above 16 are dropped.
		ab[1] = (byte) (0xff & n);
		ab[0] = (byte) ((0xff00 & n) >> 8);
	}

	static void int2bytes(int n, byte[] ab) {
		ab[3] = (byte) (0xff & n);
		ab[2] = (byte) ((0xff00 & n) >> 8);
		ab[1] = (byte) ((0xff0000 & n) >> 16);
		ab[0] = (byte) ((0xff000000 & n) >> 24);
	}

	static short bytes2short(byte[] b) {
		int s = 0;
		s = b[0] & 0xff;
		s = s << 8 | b[1] & 0xff;
		// The cast makes values above 0x7FFF negative, so callers mask with 0xffff to get 0 to
		// 65535.
		return (short) s;
	}

	static int bytes2int(byte[] b) {
		int s = 0;
		s = b[0] & 0xff;
		s = s << 8 | b[1] & 0xff;
		s = s << 8 | b[2] & 0xff;
		s = s << 8 | b[3] & 0xff;
		return s;
	}

	/* name/value 最后都变成byte[]传输 */
	/**
	 * 字段名称
	 * 
	  */
	private String m_strName;

	/**
	 * 字段值，只支持byte类型的字段值。 其中文注释字段值也用byte类型字节流保存。
	 * 
	 * 如果要加入整形、日期、布尔字段值,要通过byte的自定义进行加入
	 */
	private byte[] m_value;

	public NameValuePair(String strName, byte[] value) {
		m_strName = strName;
		m_value = value;
	}

	public NameValuePair(String strName, String value) {
		// Uses the platform default charset, so the stored bytes can differ between machines.
		this(strName, value.getBytes());
	}

	public NameValuePair(NameValuePair nvp) {
		// The new pair refers to the same value array as nvp, so changes to that array show in
		// both.
		this(nvp.m_strName, nvp.m_value);
	}

	/**
	 * 获取字段名称
	 * 
	 * @return 字段名称的字符串
	  */
	public String getName() {
		return m_strName;
	}

	/**
	 * 设置字段名称的字符串
	 */
	public void setName(String strName) {
		if (strName == null) {
			throw new IllegalArgumentException();
		}
		this.m_strName = strName;
	}

	/**
	 * 获取字段的字节流
	 * 
	 * @return 字段值的字节流
	  */
	public byte[] getValue() {
		return m_value;
	}

	/**
	 * 设置字段的字节流
	 */
	public void setValue(byte[] value) {
		if (value == null) {
			throw new IllegalArgumentException();
		}
		this.m_value = value;
	}

	public void setValue(String strValue) {
		if (strValue == null) {
			throw new IllegalArgumentException();
		}

		setValue(strValue.getBytes());
	}

	/**
	 * 获得字段的字符串
	 * 
	 * @return 字段值的字符串
	 */
	public String toString() {
		/* 当值大于5M时不输出值的内容 */
		if (m_value.length > 5 * 1024 * 1024)
			return m_strName + "\t" + "大字段";
		else
			return m_strName + "\t" + new String(m_value);
	}

	/**
	 * 获得字段字节流拼装后的长度
	 * 
	 * @return 字段长度: 名称字段长度位 + 名称字节数 + 字节值长度位 + 字节值长度
	 */
	int getSize() {

		int n = 0;

		if (!_BIGDATA_)
			n = 2 + (m_strName.getBytes()).length + 2
					+ m_value.length;
		else
			n = 2 + (m_strName.getBytes()).length + 4
					+ m_value.length;

		if (n > Integer.MAX_VALUE) {
			throw new IllegalStateException();
		}

		return n;
	} /* End of getSize */

	/**
	 * 获得字段名称和值拼装后的字节流； 字段名称的字符串按平台默认编码转成字节
	 * 
	 * @return 序列化的字节流长度
	 */
	int serialize(OutputStream os) throws IOException {

		byte ab[] = new byte[2];
		byte ab4[] = new byte[4];

		byte[] ab2 = m_strName.getBytes(); /* 平台默认编码 */

		short2bytes(ab2.length, ab);
		os.write(ab); /* Name的长度 */
		os.write(ab2); /* Name */

		if (!_BIGDATA_) {
			/* 老协议的值长度只有2字节 */
			if (m_value.length > 0xffff)
				throw new IOException("值[" + m_strName + "]长度" + m_value.length + "超过65535字节, 须用新协议");
			short2bytes(m_value.length, ab);
			os.write(ab); /* Value的长度 */
			os.write(m_value); /* Value */

			return 2 + ab2.length + 2 + m_value.length;
		}

		else {

			int2bytes(m_value.length, ab4);
			os.write(ab4); /* Value的长度 */
			os.write(m_value); /* Value */

			return 2 + ab2.length + 4 + m_value.length;
		}
	} /* End of serialize */

	/**
	 * 从输入流读满nLen个字节到out的off位置，流提前结束时抛出EOFException
	 */
	static void read(InputStream is, byte[] out, int off, int nLen)
			throws IOException, EOFException {

		int nRtn = -1;
		if (nLen <= 0) {
			return;
		}

		// is.read may return fewer bytes than asked for, so off advances and the loop repeats
		// until nLen bytes have arrived.
		do {
			nRtn = is.read(out, off, nLen);
			if (nRtn == -1) {
				throw new EOFException();
			}

			off += nRtn;
			nLen -= nRtn;

		} while (nLen > 0);
	} /* End of read */

	static NameValuePair getInstance(InputStream is) throws IOException,
			EOFException {
		byte[] ab = new byte[2];

		read(is, ab, 0, 2);
		// Unsigned name length, from 0 to 65535 bytes.
		int n = bytes2short(ab) & 0xffff;
		byte[] ab2 = new byte[n];
		read(is, ab2, 0, n);
		if (!_BIGDATA_) {
			read(is, ab, 0, 2);
			n = bytes2short(ab) & 0xffff;
		} else {
			byte[] ab4 = new byte[4];
			read(is, ab4, 0, 4);
			n = bytes2int(ab4);
			// bytes2int is signed, so a length with the top bit set comes out negative and is
			// rejected.
			if (n < 0) {
				throw new IOException("invalid value length: " + n);
			}
		}
		byte[] ab3 = readBytes(is, n);
		return new NameValuePair(new String(ab2), ab3);
	}

	/**
	 * 分块读取nLen个字节，按实际收到的数据增长缓冲区
	 */
	private static byte[] readBytes(InputStream is, int nLen)
			throws IOException, EOFException {
		// Values up to 8192 bytes are read in one go; larger ones are read in 8192-byte chunks, so
		// memory grows only as data actually arrives. For example, a declared 20000 is read as
		// 8192, 8192 and 3616.
		if (nLen <= 8192) {
			byte[] b = new byte[nLen];
			read(is, b, 0, nLen);
			return b;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		byte[] buf = new byte[8192];
		while (nLen > 0) {
			int nChunk = Math.min(nLen, buf.length);
			read(is, buf, 0, nChunk);
			bos.write(buf, 0, nChunk);
			nLen -= nChunk;
		}
		return bos.toByteArray();
	}

} /* End of NameValuePair */
