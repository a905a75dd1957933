package com.welsavex.cryptorole;

import com.welsavex.util.CertUtils;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * 简化版编程接口
 *
 * 可以作为签名者，以及数字信封的起始者 -- 加密者（可添加多个接收者证书）。
 */
public abstract class Sender {

	// 署名者私钥（署名用）
	protected PrivateKey keyOfSigner;
	
	// 署名者签名证书（署名用）
	protected X509Certificate certOfSigner;

	// 接收者证书
	protected Vector recipientCerts = new Vector();

	// 签名算法，默认为MD5WithRSA
	protected String signAlgorithm = "MD5WithRSA";

	// 加密算法，默认为DES-EDE3-CBC
	protected String encryptAlgorithm = CMSEnvelopedDataGenerator.DES_EDE3_CBC;

	// 数字摘要算法，默认为SHA1
	protected String digestOID = CMSSignedGenerator.DIGEST_SHA1;

	// 未重载方法的提示消息（包含实际子类名）
	protected String notSupportMessage = new StringBuffer("您调用了不支持的方法，").
			append(getClass().getName()).append("中尚未重载。").toString();

	/**
	 * Raised by getSignerCert when either keyOfSigner or certOfSigner is still null.
	 */
	protected String notInitializeKeyMessage = "未指定发送者（签名证书），请先调用initCertWithKey方法。";

	/**
	 * Subclasses can use this text for a missing recipient. encryptMessage uses its own message
	 * for that case.
	 */
	protected String notAddEncryptCertMessage = "未指定接收者（加密证书），请先调用addRecipientCert方法。";

	// 以下是五种初始化私钥（本身证书）的重载方法
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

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
	 * 通过签名服务器初始化签名证书
	 *
	 * @param signingServerIp String
	 * @param signingServerPort int
	 * @param serialNumber String
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @throws SigningServerException
	 */
	public void initCertWithKey(String signingServerIp, int signingServerPort,
			String serialNumber)
			throws NotSupportException, CryptoException, SigningServerException {
		// This fifth overload is told apart from the others by its int port. It also declares
		// SigningServerException.
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * 设置签名算法
	 *
	 * @param algorithmName String
	 */
	public void setSignAlgorithm(String algorithmName) {
		// The name is stored as given with no check. Null or an unknown algorithm only fails
		// later, when the value is used.
		signAlgorithm = algorithmName;
	}

	/**
	 * 标准方法
	 * 获取当前的自己私钥对应的公钥证书
	 *
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return X509Certificate
	 */
	public X509Certificate getSignerCert() throws NotSupportException, CryptoException{
		// Both the key and the certificate must be set. A certificate held without its private key
		// still raises CryptoException, so a returned certificate always has a signer key behind
		// it.
		if (keyOfSigner != null && certOfSigner != null) {
			return certOfSigner;
		}
		else {
			throw new CryptoException(notInitializeKeyMessage);
		}
	}

	/**
	 * doSign,sign的标准方法，用于签发非PKCS7编码的摘要
	 * @param originalMessage byte[]
	 * @return byte[]
	 */
	public byte[] doSign(byte[] originalMessage) throws NotSupportException, CryptoException{
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 标准方法
	 * 数字签名
	 * @param originalMessage byte[] 原始报文
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] PKCS#7格式（Base64编码）
	 */
	public byte[] signMessage(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * 标准方法
	 * 产生一个PKCS#7格式的签名，它包含有原文
	 *
	 * @param originalMessage byte[]
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[]
	 */
	public byte[] signMessageIncludeOriginal(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

	/**
	 * 标准方法
	 * 添加接收者（加密证书）
	 *
	 * @param cert X509Certificate
	 */
	public void addRecipientCert(X509Certificate cert) {
		// The certificate is appended as given. Null and duplicates are kept, and this class never
		// removes entries, so every call adds one more recipient.
		recipientCerts.add(cert);
	}

	/**
	 * 标准方法
	 * 添加接收者（加密证书）base-64格式
	 *
	 * @param b64cert String
	 * @throws CryptoException
	 */
	public void addRecipientCert(String b64cert) throws CryptoException {
		try {
			// The string is parsed before anything is added. A certificate that fails to parse
			// leaves recipientCerts unchanged.
			X509Certificate cert = CertUtils.
					getX509CertificateFromBase64(b64cert);
			recipientCerts.add(cert);
		}
		catch (CertificateException ex) {
			// The CertificateException is wrapped so that callers only need to handle
			// CryptoException.
			throw new CryptoException(ex);
		}
	}

	/**
	 * 设置加密算法
	 *
	 * @param algorithmName String
	 */
	public void setEncryptAlgorithm(String algorithmName) {
		// The default is the BouncyCastle DES-EDE3-CBC identifier. A replacement is stored without
		// checking.
		encryptAlgorithm = algorithmName;
	}

	/**
	 * 标准方法
	 * 加密
	 * @param originalMessage byte[] 原始报文
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] PKCS#7格式（Base64编码）
	 */
	public byte[] encryptMessage(byte[] originalMessage)
			throws NotSupportException, CryptoException  {

		// With no recipients this throws CryptoException rather than NotSupportException. The
		// missing-recipient error therefore takes priority over the unsupported-method error.
		if (recipientCerts.size() == 0) {
			throw new CryptoException("未找到任何加密证书！加密前请先调用addRecipientCert方法。");
		}
		
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 标准方法
	 * 加密
	 * 用于扩展的无封装的数字信封
	 * P7编码-3DES-CBC密文
	 *
	 * @param originalMessage byte[] 原始报文
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] （密钥+IV字串）的PKCS#7格式（Base64编码）
	 */
	public byte[] encryptMessageEx(byte[] originalMessage)
			throws NotSupportException, CryptoException  {
		
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 标准方法
	 * 获取时间戳
	 * @param originalMessage byte[] 原始明文
	 * @param url String Uniform Resource Locator
	 * @throws NotSupportException
	 * @throws CryptoException
	 * @return byte[] 返回时间戳
	 */
	public byte[] getTimeStamp(byte[] originalMessage, String url)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}
	
	/**
	 * 标准方法
	 * 文件明文加密 - 无封装
	 * 第一段为Base64编码后的P7编码（3DES-CBC密文的密钥和IV），第二段为3DES-CBC密文
	 * 两个段落用"|"分割
	 *
	 * @param srcFileName String
	 * @param encryptedFileName String
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void encryptFileEx(String srcFileName, String encryptedFileName)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(notSupportMessage);
	}

}

// End of Sender.java
