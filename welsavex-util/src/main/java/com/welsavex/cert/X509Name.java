/*
 * Wraps the Bouncy Castle name built from a DER name sequence. toString hands off to that name, so
 * equal encodings give equal DN strings that can serve as lookup keys.
 */
package com.welsavex.cert;

import org.bouncycastle.asn1.DERSequence;

/**
 * X.500名称：由DER编码的名称序列构造，toString给出统一的DN字串（BC格式，如"O=...,CN=...,E=..."）。
 * 同一名称的编码总是得到同一字串，可作为CA的查找键。
 */
public class X509Name {

	private org.bouncycastle.asn1.x509.X509Name name;

	private X509Name(DERSequence seq) {
		name = new org.bouncycastle.asn1.x509.X509Name(seq);
	}

	/**
	 * 由DER编码的名称序列构造X509Name
	 * 
	 * @param seq
	 *            名称的DER序列
	 * @return X509Name
	 */
	public static X509Name getInstance(DERSequence seq) {
		return new X509Name(seq);
	}

	/**
	 * @return DN字串，RDN按编码顺序排列，以","分隔
	 */
	public String toString() {
		return name.toString();
	}
}
