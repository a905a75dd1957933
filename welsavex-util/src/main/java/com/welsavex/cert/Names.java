package com.welsavex.cert;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 证书DN解析后的名称表：键为名称（如CN、E、OU），值为该名称各个取值的Vector。
 * 由CertUtils.parseDistinguishName填充。
 */
public class Names extends Hashtable {

	static final long serialVersionUID = 1L;

	/**
	 * 取名称的第一个值
	 * 
	 * @param name
	 *            名称，如"CN"
	 * @return 第一个值；没有此名称时返回null
	 */
	public String getItem(String name) {
		Vector items = getItems(name);
		return (items == null || items.isEmpty()) ? null : (String) items.elementAt(0);
	}

	/**
	 * 取名称的全部值
	 * 
	 * @param name
	 *            名称，如"OU"
	 * @return 全部值；没有此名称时返回null
	 */
	public Vector getItems(String name) {
		return (Vector) get(name);
	}
}
