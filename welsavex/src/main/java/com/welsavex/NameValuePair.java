/*
 * Holds one named byte value and reads or writes it in the length-prefixed binary form that
 * DataPacket uses: a 2-byte name length, the name bytes, then the value length and the value
 * bytes, with all integers big-endian. The value length field is 2 bytes by default or 4 bytes
 * when the _BIGDATA_ system property is "true", fixed once when the class loads. getSize predicts
 * the byte count that serialize writes, and getInstance parses the same layout through read, which
 * blocks until every requested byte arrives.
 */
package com.welsavex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * 键/值对，对等于DataPacket内的数据. 键值可以是任意字符串，表示数据的名称. 值可以是任意字节流.
 * </p>
 * <p>
 * -D_BIGDATA_=true代表大数据包，否则为小数据包.
 * </p>
 * 
 */

public class NameValuePair {
	/**
	 * 把short转化为2位节长
	 */
	static void short2bytes(int n, byte[] ab) {
		// Writes the low 16 bits big-endian into ab[0..1]; for example 300 (0x012C) gives
		// ab[0]=0x01 and ab[1]=0x2C, and higher bits are dropped.
		ab[1] = (byte) (0xff&n);
		ab[0] = (byte) ((0xff00&n)>>8);
	}
	/**
	 * 把数字转化为4位节长
	 */
	static void int2bytes(int n, byte[] ab) {
		ab[3] = (byte) (0xff&n);
		ab[2] = (byte) ((0xff00&n)>>8);
		ab[1] = (byte) ((0xff0000&n)>>16);
		ab[0] = (byte) ((0xff000000&n)>>24);
	}
	/**
	 * 把2位节转化为short
	 */
	static short bytes2short(byte[] b) {
		int s = 0;
		// The result is cast to short, so bytes 0xFF 0xFF become -1; callers mask with 0xffff to
		// get the unsigned length 0..65535.
		s = (b[0] & 0xff) << 8 | b[1] & 0xff;
		return (short) s;
	}
	/**
	 * 把4位节转化为数字
	 */
	static int bytes2int(byte[] b) {
		int s = 0;
		s = ((((b[0] & 0xff) << 8
				| b[1] & 0xff) << 8
				| b[2] & 0xff) << 8
				| b[3] & 0xff);
		return s;
	}
	  static boolean _BIGDATA_ = false;
	  static
	  {
		  // 如果没有,默认使用小包
		  // 大包必须要命令行指定-D_BIGDATA_=true
		  String strBigData = System.getProperty("_BIGDATA_");
		  String strVersion = System.getProperty("VERSION");
		  // Only the text true, ignoring case, turns on 4-byte value lengths; VERSION affects
		  // nothing but the message printed. Writer and reader both consult this flag, so both
		  // ends must use the same setting.
		  if((strBigData!=null)
		  &&(strBigData.compareToIgnoreCase("true")==0))
		  {
			  if((strVersion!=null)
			  &&(strVersion.compareToIgnoreCase("true")==0))
			  	System.out.println("采用新协议版本");
			  _BIGDATA_ = true;
		  }
		  else
		  {
			  if((strVersion!=null)
			  &&(strVersion.compareToIgnoreCase("true")==0))
			  	System.out.println("采用老协议版本");
			  _BIGDATA_ = false;
		  }
	  }
	// 名称:键
	private String m_strName;
	// 值:任意字节流
	private byte[] m_value;

	/**
	 * 构造函数，名称是字符串，值是字节流.
	 * 
	 * @param strName
	 *            名称
	 * @param value
	 *            字节
	 */
	public NameValuePair(String strName, byte[] value) {
		m_strName = strName;
		m_value = value;
	}

	/**
	 * 构造函数，名称和值都是字符串.
	 * 
	 * @param strName
	 *            名称
	 * @param value
	 *            值
	 */
	public NameValuePair(String strName, String value) {
		this(strName, value.getBytes());
	}

	/**
	 * 复制一个NameValuePair.
	 * 
	 * @param nvp
	 *            原始NameValuePair
	 */
	public NameValuePair(NameValuePair nvp) {
		this(nvp.m_strName, nvp.m_value);
	}

	/**
	 * 返回名称.
	 * 
	 * @return 名称.
	 */
	public String getName() {
		return m_strName;
	}

	/**
	 * 设置名称.
	 * 
	 * @param strName
	 *            名称.
	 * @throws IllegalArgumentException
	 *             如果strName为null
	 */
	public void setName(String strName) {
		if (strName == null)
			throw new IllegalArgumentException();
		m_strName = strName;
	}

	/**
	 * 返回值.
	 * 
	 * @return 值.
	 */
	public byte[] getValue() {
		return m_value;
	}

	/**
	 * 设置值.
	 * 
	 * @param value
	 *            值.
	 * @throws IllegalArgumentException
	 *             value为null
	 */
	public void setValue(byte[] value) {
		if (value == null)
			throw new IllegalArgumentException();
		m_value = value;
	}

	/**
	 * 设置值.
	 * 
	 * @param strValue
	 *            值.
	 * @throws IllegalArgumentException
	 *             strValue为null
	 */
	public void setValue(String strValue) {
		if (strValue == null)
			throw new IllegalArgumentException();
		setValue(strValue.getBytes());
	}

	/**
	 * 返回名称/值对字符串.
	 * 
	 * @return 名称\t值
	 */
	public String toString() {
		// Values larger than 5 MB (5242880 bytes) print a placeholder instead of their text.
		if(m_value.length > 1024*1024*5) return m_strName+"\t"+"大字段";
		return m_strName+"\t"+(new String(m_value));
	}

	/**
	 * 返回本对键值的占用空间.
	 * 
	 * @return 本对键值的占用空间
	 */
	int getSize()
	{
		int n = 0;
		// Must equal what serialize returns; for name "id" and a 5-byte value this is 2+2+2+5=11
		// in small mode and 2+2+4+5=13 in big mode.
		if(!_BIGDATA_)
			n = 2+m_strName.getBytes().length+2+m_value.length;
		else
			n = 2+m_strName.getBytes().length+4+m_value.length;
		if(n>Integer.MAX_VALUE) throw new IllegalStateException();
		return n;
	}

	/**
	 * 序列化.
	 * 
	 * @param os
	 *            输出流
	 * @return 序列化后包大小.
	 */
	int serialize(OutputStream os) throws java.io.IOException
	{
		byte[] ab = new byte[2];
		byte[] ab4= new byte[4];
		byte[] ab2=m_strName.getBytes();
		short2bytes(ab2.length, ab);
		os.write(ab);
		os.write(ab2);
		if(!_BIGDATA_)
		{
			// 小包的值长度只有2字节
			if(m_value.length > 0xffff)
				throw new IOException("值[" + m_strName + "]长度" + m_value.length + "超过65535字节, 须用 -D_BIGDATA_=true");
			short2bytes(m_value.length, ab);
			os.write(ab);
			os.write(m_value);
			return 2+ab2.length + 2+m_value.length;
		}
		else
		{
			int2bytes(m_value.length, ab4);
			os.write(ab4);
			os.write(m_value);
			return 2+ab2.length + 4+m_value.length;
		}
	}

	/**
	 * 阻塞直到指定长度的读完.
	 * 
	 * @param is
	 *            输入流
	 * @param out
	 *            输出缓冲区
	 * @param off
	 *            偏移量
	 * @param nLen
	 *            需要读入的长度
	 */
	static void read(InputStream is, byte[] out, int off, int nLen) throws java.io.IOException,EOFException
	{
		int nRtn = -1;
		// InputStream.read may return fewer bytes than asked, so the loop advances off and shrinks
		// nLen until all have arrived; a -1 before that raises EOFException.
		if(nLen <= 0) return ;
		do
		{
			nRtn = is.read(out, off, nLen);
			if(nRtn==-1) throw new EOFException();
			off += nRtn;
			nLen -= nRtn;
		}
		while(nLen > 0);
	}

	/**
	 * 创建实例.
	 * 
	 * @param is
	 *            输入流
	 * @return 实例.
	 */
	static NameValuePair getInstance(InputStream is) throws java.io.IOException,EOFException
	{
		byte[] ab = new byte[2];
		read(is, ab, 0, 2);
		int n = NameValuePair.bytes2short(ab) & 0xffff;
		byte[] ab2= new byte[n];
		read(is, ab2, 0, n);
		byte[] ab3;
		if(!_BIGDATA_)
		{
			read(is, ab, 0, 2);
			n = NameValuePair.bytes2short(ab) & 0xffff;
			ab3 = new byte[n];
			read(is, ab3, 0, n);
		}
		else
		{
			byte[] ab4 = new byte[4];
			read(is, ab4, 0, 4);			
			n = NameValuePair.bytes2int(ab4);
			// bytes2int reads the top bit as a sign, so lengths of 0x80000000 and above come out
			// negative and are rejected here.
			if(n < 0) throw new IOException("Invalid value length: " + n);
			ab3 = readValue(is, n);
		}
		return new NameValuePair(new String(ab2), ab3);
	}

	/**
	 * 分块读入指定长度的值.
	 */
	private static byte[] readValue(InputStream is, int nLen) throws java.io.IOException,EOFException
	{
		byte[] buf = new byte[8192];
		// Buffers at most 8192 bytes per read instead of allocating the declared length up front;
		// for nLen 20000 the chunks are 8192, 8192 and 3616.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(nLen, buf.length));
		while(nLen > 0)
		{
			int nChunk = Math.min(nLen, buf.length);
			read(is, buf, 0, nChunk);
			bos.write(buf, 0, nChunk);
			nLen -= nChunk;
		}
		return bos.toByteArray();
	}
}
