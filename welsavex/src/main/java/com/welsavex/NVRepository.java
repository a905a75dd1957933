package com.welsavex;

import java.util.Enumeration;
import java.util.Vector;

/**
 * NameValuePair 仓库类. 存储 NameValuePair的简单类 .
 * <p>
 * Vector
 * </p>
 * 
 */

public class NVRepository {
	// 所有节点
	private Vector m_anvp = new Vector();

	/**
	 * 将 NameValuePair加入仓库.
	 * 
	 * @param nvp
	 *            NameValuePair.
	 */
	public void add(NameValuePair nvp) {
		m_anvp.addElement(nvp);
	}

	/**
	 * 将 NameValuePair加入仓库，如果已经存在这名称则提换掉.
	 * 
	 * @param nvp
	 *            NameValuePair.
	 */
	public void replace(NameValuePair nvp) {
		String strName = nvp.getName();
		NameValuePair nvpAll;
		// The size is read once; this holds only because the loop stops right after removing an
		// element.
		for (int i = 0, iLast = size(); i < iLast; ++i) {
			nvpAll = elementAt(i);
			//相同的名称
			if(strName.compareToIgnoreCase(nvpAll.getName()) == 0){
				// Only the first case-insensitive match is removed, so duplicates added through
				// add() stay.
				remove(i);
				break;
			}
		}
		// The new pair is appended, so a replaced entry moves to the last position.
		add(nvp); //不论是否存在均添加，之前已经从库里面移除了
	}

	/**
	 * 从仓库删除指定的 NameValuePair 的简单类.
	 * 
	 * @param nvp
	 *            NameValuePair.
	 */
	public void remove(NameValuePair nvp) {
		m_anvp.removeElement(nvp);
	}

	/**
	 * 从仓库删除指定位置的 NameValuePair.
	 * 
	 * @param index
	 *            位置.
	 */
	public void remove(int index) {
		m_anvp.removeElementAt(index);
	}

	/**
	 * 返回指定位置的 NameValuePair.
	 * 
	 * @param index
	 *            位置.
	 */
	public NameValuePair elementAt(int index) {
		return (NameValuePair) m_anvp.elementAt(index);
	}

	/**
	 * 返回所有节点个数.
	 * 
	 * @return 节点个数
	 */
	public int size() {
		return m_anvp.size();
	}

	/**
	 * 得到整个列表.
	 * 
	 * @return 整个列表.
	 */
	public Enumeration elements() {
		return m_anvp.elements();
	}

	/**
	 * 查找指定名称的NameValuePair节点.
	 * 
	 * @param strName
	 *            名称
	 * @return 对应的NameValuePair.
	 */
	public NVRepository find(String strName) {
		// A new repository holding the same pair objects; it is empty when no name matches.
		NVRepository nvr = new NVRepository();
		NameValuePair nvp;
		int iLast = size();
		for (int i = 0; i < iLast; ++i) {
			nvp = elementAt(i);
			if (strName.compareToIgnoreCase(nvp.getName()) == 0) {
				nvr.add(nvp);
			}
		}
		return nvr;
	}

	/**
	 * 得到所有节点数据总长度.
	 * 
	 * @return 所有节点数据总长度
	 */
	int getSize() {
		int nTotal = 0;
		NameValuePair nvp;
		int iLast = size();
		for (int i = 0; i < iLast; ++i) {
			nvp = elementAt(i);
			nTotal += nvp.getSize();
		}
		if (nTotal > Integer.MAX_VALUE)
			throw new IllegalStateException();
		return nTotal;
	}
}
