package com.welsavex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>提供了传输数据包结构. 数据包分为3个部分。依次是
 * 4: 数据包长度.
 *    不包括4之本身.
 * 2: 状态
 *    -32768至32767整数. 表示通信状态.
 * 2: 键值对数量
 *    键是字符串,值可以是任意字节.主要区别是大数据包和小数据包.
 * <p>
 * </p>
 */

public class DataPacket
{
	/**
	 * 把数字转化为4位节长
	 */
	static void int2bytes(int n, byte[] ab) {
		// Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
		ab[3] = (byte) (0xff&n);
		ab[2] = (byte) ((0xff00&n)>>8);
		ab[1] = (byte) ((0xff0000&n)>>16);
		ab[0] = (byte) ((0xff000000&n)>>24);
	}
	/**
	 * 把4位节转化为数字
	 */
	static int bytes2int(byte[] b) {
		// Reverse of int2bytes. Only b[0..3] are read, so a larger buffer can be passed.
		int s = 0;
		s = ((((b[0] & 0xff) << 8
				| b[1] & 0xff) << 8
				| b[2] & 0xff) << 8
				| b[3] & 0xff);
		return s;
	}
	// Status
	private int m_status = 0;
	// 所有节点
	private NVRepository m_anvp = new NVRepository();
	/**
	 * 设置数据包状态.
	 *
	 * @param	s	0-65535
	 */
	public void setStatus(int s) { m_status = s; }
	/**
	 * 得到数据包状态.
	 *
	 * @return	0-65535
	 */
	public int getStatus() { return m_status; }
	/**
	 * 得到数据包的所有数据.
	 *
	 * @return	所有节点
	 */
	public NVRepository getNVRepository() { return m_anvp; }
	/**
	 * 得到数据包字符串格式.
	 *
	 * @return	字符串格式
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Status is printed as uppercase hex, for example 0x1F.
		sb.append("[STATUS]=[0x"+Integer.toHexString(m_status).toUpperCase()+"]\n");
		int iLimit = m_anvp.size();
		if(iLimit > 0)
		{
			for(int i=0;i<iLimit;++i)
			{
				sb.append("["+m_anvp.elementAt(i).getName().toString()+"]=[");
				// Values are decoded with the platform charset, so binary values print as
				// unreadable characters.
				sb.append((new String(m_anvp.elementAt(i).getValue()))+"]\n");
			}
		}
		return sb.toString();
	}
	/**
	 * 序列化
	 *
	 * @param	os	输出流
	 * @return	长度
	 */
	public int serialize(OutputStream os) throws java.io.IOException
	{
		// The length excludes its own four bytes. The 4 added here covers the 2-byte status and
		// the 2-byte pair count, and the pairs follow.
		int nTotal = 4 + m_anvp.getSize();
		if(nTotal > Integer.MAX_VALUE) throw new IllegalStateException();
		byte[] ab = new byte[4];
		DataPacket.int2bytes(nTotal, ab);
		os.write(ab);
		// Status and pair count are written as 16 bits. The reader masks with 0xffff, so 0–65535
		// round-trip and -1 reads back as 65535.
		NameValuePair.short2bytes(m_status,ab);
		os.write(ab,0,2);
		NameValuePair.short2bytes(m_anvp.size(),ab);
		os.write(ab,0,2);
		NameValuePair nvp;
		for(int i=0,iLast=m_anvp.size();i<iLast;++i)
		{
			nvp = m_anvp.elementAt(i);
			nvp.serialize(os);
		}
		return nTotal;
	}
	/**
	 * 提供一个值节点放入包.
	 *
	 * @param	name	名称.
	 * @param	value	值.
	 */
	public void add(String name, String value)
	{
		// A pair with an empty or null name or value is silently dropped, not stored.
		if(name ==null || name.length()<=0) return;
		if(value==null || value.length()<=0) return;
		m_anvp.add(new NameValuePair(name, value));
	}
	/**
	 * 清除所有数据.
	 */
	public void clearAll()
	{
		while(m_anvp.size() > 0) m_anvp.remove(0);
		m_status = 0;
	}
    /**
     * Creates a new <code>DataPacket</code> instance from
     * an input stream.
     *
     * @param is an <code>InputStream</code> value
     * @return a <code>DataPacket</code> value
     * @exception IOException if an error occurs
     * @exception EOFException if an error occurs
     */
    public static DataPacket getInstance(InputStream is) throws IOException, EOFException
    {
        DataPacket dp = new DataPacket();
		byte[] ab = new byte[8192];
		// The first four bytes are the length. The status and count that follow are read into the
		// same buffer.
		NameValuePair.read(is, ab, 0, 4);
		int nTotal = bytes2int(ab);
		if(nTotal > Integer.MAX_VALUE) return null;	// 数据包太大,丢弃
		// Anything under 4 cannot hold even the status and count fields.
		if(nTotal < 4) throw new IOException("Invalid packet length: " + nTotal);
		// The buffer is only trimmed to the packet size, since it holds only the header fields.
		// Pairs are read straight from the stream.
		if(ab.length > nTotal)
		{
			ab = null;
			ab = new byte[nTotal];
		}
		NameValuePair.read(is, ab, 0, 2);
		// Masked so the status is always 0–65535.
		dp.m_status = NameValuePair.bytes2short(ab) & 0xffff;
		NameValuePair.read(is, ab, 0, 2);
		// Read as unsigned, so a packet carries up to 65535 pairs.
		int nvl = NameValuePair.bytes2short(ab) & 0xffff;
		NameValuePair nvp;
		for(int i=0;i<nvl;++i)
		{
			nvp = NameValuePair.getInstance(is);
			dp.getNVRepository().add(nvp);
		}
		return dp;
    }
	/**
	 * 得到指定名称的值.
	 *
	 * @param	name	名称
	 * @return	值.
	 */
	public static String getValue(String name,DataPacket dp)
	{
		String value = null;
		// Only the first pair with the name is used. An empty value returns null, the same as an
		// absent name.
		NVRepository nvInput = dp.getNVRepository().find(name);
		if(nvInput.size() == 0) return null;
		value = new String(nvInput.elementAt(0).getValue());
		if(value.length() <= 0) return null;
		return value;
	}
	/**
	 * 得到指定名称的值.
	 *
	 * @param	name	名称
	 * @return	值.
	 */
	public String getValue(String name)
	{
		// Same lookup as the static form, on this packet.
		String value = null;
		NVRepository nvInput = m_anvp.find(name);
		if(nvInput.size() == 0) return null;
		value = new String(nvInput.elementAt(0).getValue());
		if(value.length() <= 0) return null;
		return value;
	}
}
