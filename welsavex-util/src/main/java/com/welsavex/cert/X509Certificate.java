package com.welsavex.cert;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import com.welsavex.util.CertUtils;
import com.welsavex.util.DERUtils;

/**
 * X.509证书（BC证书对象）：另给出统一的DN字串、名称表、十六进制序列号、CertID、
 * CRL下载地址、有效期检查、颁发者签名检查与关联应用标示(accountHash)。
 */
public class X509Certificate extends X509CertificateObject {

	/**
	 * 关联应用标示(accountHash)扩展的OID。本项目自定，位于RFC 5612留作示例的私有企业号32473之下；
	 * 签发证书时须在此扩展中放入accountHash（字串，或OCTET STRING，后者按小写十六进制读出）。
	 */
	public static final String ACCOUNT_HASH_OID = "1.3.6.1.4.1.32473.1.1";

	private X509Certificate(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
	}

	/**
	 * 由Base64编码的证书构造
	 * 
	 * @param base64
	 *            Base64编码的DER证书
	 * @return 证书
	 * @throws CertificateException
	 *             不是X.509证书
	 */
	public static X509Certificate getInstance(String base64) throws CertificateException {
		return getInstance(CertUtils.getX509CertificateFromBase64(base64));
	}

	/**
	 * 由JDK证书对象构造
	 * 
	 * @param cert
	 *            任意提供者的X.509证书
	 * @return 证书；cert为null时返回null
	 * @throws CertificateException
	 *             证书编码不能解析
	 */
	public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateException {
		if (cert == null || cert instanceof X509Certificate) {
			return (X509Certificate) cert;
		}
		try {
			return new X509Certificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} catch (IOException e) {
			throw new CertificateException("证书编码解析出错：" + e.getMessage());
		}
	}

	/**
	 * 从证书文件（.cer/.crt/.pem，DER或PEM）读取证书
	 * 
	 * @param certFileName
	 *            证书文件名
	 * @return 证书
	 * @throws CertificateException
	 *             文件内容不是X.509证书
	 * @throws IOException
	 *             读文件出错
	 */
	public static X509Certificate getInstanceFromFile(String certFileName) throws CertificateException, IOException {
		return getInstance(CertUtils.getX509CertificateFromFile(certFileName));
	}

	/**
	 * @return 主题DN字串，与颁发者为此主题的证书的getIssuerDNString()相同
	 */
	public String getSubjectDNString() {
		return CertUtils.getX509NameString(getSubjectX500Principal());
	}

	/**
	 * @return 颁发者DN字串，与颁发者证书的getSubjectDNString()相同
	 */
	public String getIssuerDNString() {
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}

	/**
	 * @return 主题名称表（BC名称：CN、E、OU、O……）
	 */
	public Names getSubjectNames() {
		return CertUtils.getSubjectNames(this, "BC");
	}

	/**
	 * @return 序列号的十六进制字串（BigInteger.toString(16)，小写）
	 */
	public String getHexSerialNumber() {
		return getSerialNumber().toString(16);
	}

	/**
	 * @return 证书编码的SHA1杂凑（大写十六进制）
	 */
	public String getCertID() {
		return CertUtils.getCertID(this);
	}

	/**
	 * 检查本证书是否由issuer签发
	 * 
	 * @param issuer
	 *            颁发者证书
	 * @return true：签名由issuer的公钥验证通过；false：否则
	 */
	public boolean verify(java.security.cert.X509Certificate issuer) {
		try {
			verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return CRLDistributionPoints扩展中的URL；没有或不能解析时返回null
	 */
	public String getCRLDistributionPointURL() {
		try {
			return CertUtils.getCRLDistributionPointURL(this);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return true：当前时间在有效期内
	 */
	public boolean isOnValidPeriod() {
		return CertUtils.isOnValidPeriod(this);
	}

	/**
	 * 读出ACCOUNT_HASH_OID扩展中的关联应用标示
	 * 
	 * @return accountHash；证书没有此扩展或不能解析时返回null
	 */
	public String getAccountHash() {
		byte[] extValue = getExtensionValue(ACCOUNT_HASH_OID);
		if (extValue == null) {
			return null;
		}
		try {
			Object value = X509ExtensionUtil.fromExtensionValue(extValue);
			if (value instanceof DERString) {
				return ((DERString) value).getString();
			}
			if (value instanceof ASN1OctetString) {
				return DERUtils.BytesToHexString(((ASN1OctetString) value).getOctets());
			}
		} catch (IOException e) {
		}
		return null;
	}
}
