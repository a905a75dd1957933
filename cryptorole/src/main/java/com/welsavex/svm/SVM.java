package com.welsavex.svm;

import com.welsavex.cryptorole.CryptoException;
import com.welsavex.cryptorole.SignatureVerifyException;
import com.welsavex.server.tools.CMS;
import com.welsavex.server.tools.CMSException;

import java.security.cert.X509Certificate;

/**
 * 签名验证（SVM）：
 * 验证Base64编码的PKCS#7签名，验证工作交给 com.welsavex.server.tools.CMS。
 */
public class SVM {

	/**
	 * 验证不含原文的PKCS#7签名
	 *
	 * @param originalMessage String 原始明文
	 * @param signedData String PKCS#7结构数据（Base64编码）
	 * @throws CryptoException 签名数据无法读取
	 * @throws SignatureVerifyException 签名验证未通过
	 * @return X509Certificate 签名者证书
	 */
	public static X509Certificate verifySignature(String originalMessage,
			String signedData) throws CryptoException, SignatureVerifyException {
		// Rejected before getBytes. The text is encoded with the platform default charset, the
		// same one the signer's String overload uses.
		if (originalMessage == null) {
			throw new CryptoException("原文不能为null");
		}
		return verify(originalMessage.getBytes(), signedData);
	}

	/**
	 * 验证包含原文的PKCS#7签名
	 *
	 * @param signedDataIncludeOriginal String PKCS#7结构数据（Base64编码）
	 * @throws CryptoException 签名数据无法读取或不含原文
	 * @throws SignatureVerifyException 签名验证未通过
	 * @return X509Certificate 签名者证书
	 */
	public static X509Certificate verifySignature(String signedDataIncludeOriginal)
			throws CryptoException, SignatureVerifyException {
		try {
			// The original is pulled out of the attached structure and checked the same way as a
			// detached signature. A structure without content fails with CryptoException.
			return verify(CMS.getP7OriginalText(signedDataIncludeOriginal),
					signedDataIncludeOriginal);
		}
		catch (CMSException ex) {
			throw new CryptoException(ex);
		}
	}

	// 先取签名者证书（读不出即CryptoException），再验证签名（不通过即SignatureVerifyException）
	private static X509Certificate verify(byte[] originalMessage, String signedData)
			throws CryptoException, SignatureVerifyException {
		X509Certificate signer = null;
		try {
			signer = CMS.getSignerCertificate(signedData);
		}
		catch (CMSException ex) {
			throw new CryptoException(ex);
		}
		catch (RuntimeException ex) { // Base64解码出错
			throw new CryptoException(ex);
		}
		// Every verification result refers to a known signer; a structure with no signer is a read
		// error, not a failed signature.
		if (signer == null) {
			throw new CryptoException("PKCS#7结构数据中没有签名者。");
		}

		// The failure carries the signer, so callers learn who signed even when the text does not
		// match.
		SignatureVerifyException sve = null;
		try {
			if (!CMS.verifySignature(signedData, originalMessage)) {
				sve = new SignatureVerifyException("数字签名验证未通过。");
			}
		}
		catch (CMSException ex) { // 签名者已取出，此处出错即签名与原文不符
			sve = new SignatureVerifyException("数字签名验证未通过。", ex);
		}
		if (sve != null) {
			sve.setSigner(signer);
			throw sve;
		}
		return signer;
	}

}

// End of SVM.java
