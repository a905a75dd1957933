package com.welsavex.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * 简化版编程接口
 * 只能作为数字信封的结束者 -- 解密者。
 */
public abstract class Recipient {
	
	// 解密者私钥
	protected PrivateKey keyOfDecryptor;
	
	// 解密者证书
	protected X509Certificate certOfDecryptor;

	// 签名算法
	protected String signAlgorithm = "MD5WithRSA";

	// 未重载方法的提示消息（包含实际子类名）
	protected String notSupportMessage = new StringBuffer("您调用了不支持的方法，").
			append(getClass().getName()).append("中尚未重载。").toString();

	/**
	 * Subclasses raise this message when a decrypting method runs before initCertWithKey has set
	 * the key and certificate. This class never uses it itself.
	 */
	protected String notInitializeKeyMessage = "未指定接收者（解密证书），请先调用initCertWithKey方法。";
	
	/**
	 * 标准方法
	 * 验证签名
	 * 
	 * @param originalMessage byte[] 原始明文
	 * @param encryptedDigest byte[] 被加密摘要（非PKCS#7）
	 * @param signer X509Certificate 签名证书
	 * @param signAlgorithm String 签名算法
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return boolean
	 */
	public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest,
			java.security.cert.X509Certificate signer, String signAlgorithm)
			throws NotSupportException, CryptoException {
		// Every operation here throws NotSupportException until a subclass overrides it, so a
		// subclass supports exactly the methods it overrides.
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 验证PKCS#7格式签名
	 * 
	 * @param originalMessage byte[]
	 * @param signedData byte[]
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 * @return X509Certificate
	 */
	public X509Certificate verifySignature(byte[] originalMessage,
			byte[] signedData) throws NotSupportException, CryptoException, SignatureVerifyException {
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 验证PKCS#7格式签名
	 * Signature中包含有原文，如果不包含
	 * 请使用 verifySignature 重载
	 *
	 * @param signedDataIncludeOriginal byte[] PKCS#7结构数据
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 * @return X509Certificate
	 */
	public X509Certificate verifySignature(byte[] signedDataIncludeOriginal)
			throws NotSupportException, CryptoException, SignatureVerifyException {
		throw new NotSupportException(notSupportMessage);
	}

	// 以下是四种初始化私钥（本身证书）的重载方法
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * Java picks an overload by parameter types. This (String, char[]) form takes a PFX file name,
	 * while the (String, String) form takes an issuer DN and a serial number.
	 */
	public void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	public void initCertWithKey(String pemCertFileName, String pemKeyFileName,
			char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	public void initCertWithKey(String issuerDN, String serialNumber)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * 数字信封解密
	 * @param encryptedData byte[] PKCS#7
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] 解密后的数据
	 */
	public byte[] decryptMessage(byte[] encryptedData)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 标准方法
	 * 数字信封解密
	 * 用于扩展的无封装的数字信封
	 * 加的密是P7edIV字串（形式"密钥|初始化向量"）
	 * @param encryptedData byte[] PKCS#7
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] 解密后的数据
	 */
	public byte[] decryptMessageEx(byte[] encryptedData)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 用于获取接收者（解密者即自己）的证书
	 * @return X509Certificate
	 */
	public X509Certificate getCertOfRecipent() {
		// Returns null until a subclass sets certOfDecryptor. Unlike Sender.getSignerCert, this
		// getter does not check that the key and certificate are present.
		return certOfDecryptor;
	}
	
	/**
	 * 标准方法
	 * 文件解密 - 无封装
	 * 第一段为Base64编码后的P7编码（3DES-CBC密文的密钥和IV），第二段为3DES-CBC密文
	 * 两个段落用"|"分割
	 *
	 * @param encryptedFileName String
	 * @param destinationFileName String
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void decryptFileEx(String encryptedFileName, String destinationFileName)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}
	
}

// End of Recipient.java
