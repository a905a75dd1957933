/*
 * Ordered list of NameValuePair fields held by DataPacket, backed by a Vector so that indexes
 * follow insertion order. find and replace match names ignoring case. find returns a new
 * repository that holds the same field objects, and getSize adds up each field's encoded size to
 * give the packet length.
 */
package com.welsavex.framework;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 实体仓库: 用于存储属于同一包的所有字段 可以根据字段名称查找相同的所有字段
 */
public class NVRepository {

	private Vector m_anvp = new Vector();

	/* 就是和Vector的方法一样, 把这些方法屏蔽但暴露Vector以外的接口 可以用索引 */
	public void add(NameValuePair nvp) {
		m_anvp.addElement(nvp);
	}

	/**
	 * 删除第一个与nvp同名（不区分大小写）的字段，再把nvp加到仓库末尾
	 * 
	 * @param nvp
	 *            ：替换用的字段
	  */
	public void replace(NameValuePair nvp) {
		String strName = nvp.getName();
		int iLast = size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvpAll = elementAt(i);

			if (strName.compareToIgnoreCase(nvpAll.getName()) == 0) {
				remove(i);
				break;
			}
		}

		add(nvp);
	}

	/**
	 * 从仓库中删除nvp，余下字段依次前移
	 * 
	 * @param nvp
	 *            ：被删除的字段
	  */
	public void remove(NameValuePair nvp) {
		m_anvp.removeElement(nvp);
	}

	public void remove(int index) {
		m_anvp.removeElementAt(index);
	}

	public NameValuePair elementAt(int index) {
		return (NameValuePair) m_anvp.elementAt(index);
	}

	public int size() {
		return m_anvp.size();
	}

	public Enumeration elements() {
		return m_anvp.elements();
	}

	/* 按名称查找所有同名字段（不区分大小写） */
	public NVRepository find(String strName) {
		NVRepository nvr = new NVRepository();
		int iLast = size();

		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = elementAt(i);

			// strName must not be null, since compareToIgnoreCase is called on it.
			if (strName.compareToIgnoreCase(nvp.getName()) == 0) {
				nvr.add(nvp);
			}
		}
		return nvr;
	}

	/* 获得实体仓库长度为: 所以字段长度的累加 */
	int getSize() {
		int nTotal = 0;
		int iLast = size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = elementAt(i);
			// Each size depends on NameValuePair's current _BIGDATA_ mode, so changing the mode
			// between this call and serialize makes the length prefix wrong.
			nTotal += nvp.getSize();
		}

		if (nTotal > Integer.MAX_VALUE) {
			throw new IllegalStateException();
		}
		return nTotal;
	} /* End of getSize */

}
