/*
 * Converts and inspects X.509 material. It parses certificates and CRLs from bytes, Base64 or
 * files, reads subject and issuer names into Names maps and checks validity dates. It also
 * normalizes serial-number strings, extracts CRL distribution URLs and raw extension values,
 * hashes certificates, and copies key entries between PKCS12 and JKS keystores. Every member is
 * static, and the only shared state is the BouncyCastle provider that the static block registers
 * at class load, which makes the name "BC" usable in the provider-taking methods. Name parsing
 * picks its separator from that provider name: "," for BC, ", " otherwise.
 */
package com.welsavex.util;

import com.welsavex.cert.Names;
import com.welsavex.cert.X509Name;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * 本类包括了常用的X509V3使用的函数。 本类依赖于bouncycastle。
 * 
 */
public class CertUtils {
	
	static {
		// Registers BouncyCastle only when no provider named BC is installed yet, so an existing
		// BC registration is kept rather than duplicated.
		if (null == Security.getProvider("BC")) {
			Security.addProvider(new BouncyCastleProvider());
		}
	} 
	
	/**
	 * 将字节转换为X509CRL
	 * 
	 * @param crlBuf
	 *            字节形态的CRL
	 * @param providerName
	 *            提供者的名称（比如：BC、SUN）
	 * @return X509CRL格式的CRL
	 * @throws CertificateException
	 *             证书异常
	 * @throws NoSuchProviderException
	 *             没有此加密提供者异常
	 * @throws CRLException
	 *             CRL异常
	 */
	public static X509CRL getX509CRLFromBytes(byte[] crlBuf, String providerName)
		throws CertificateException, NoSuchProviderException, CRLException {

		CertificateFactory cf;
		// A null provider name takes the highest-priority provider supporting X.509; a named
		// provider must be installed or NoSuchProviderException is thrown.
		if (null == providerName) {
			cf = CertificateFactory.getInstance("X.509");
		} else {
			cf = CertificateFactory.getInstance("X.509", providerName);
		}

		// The whole buffer must hold a single CRL; malformed data raises CRLException.
		X509CRL x509CRL = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlBuf));
		return x509CRL;
	}

	/**
	 * 改变由X509Certificate代表的证书的Provider
	 * 
	 * @param cert
	 *            X509Certificate的证书对象
	 * @param strProvider
	 *            加密提供者的名称（比如：BC、SUN、J51等等）
	 * @return 改变后的证书对象
	 * @throws CertificateException
	 *             证书异常
	 * @throws NoSuchProviderException
	 *             没有此加密提供者异常
	 */
	public static X509Certificate changeProvider(X509Certificate cert, String strProvider) throws CertificateException,
			NoSuchProviderException {

		CertificateFactory cf;
		// Re-parses the certificate's DER encoding through the chosen factory, so the result is a
		// new object built by that provider; null selects the default provider.
		if (null == strProvider) {
			cf = CertificateFactory.getInstance("X.509");
		} else {
			cf = CertificateFactory.getInstance("X.509", strProvider);
		}

		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	/**
	 * 获取Subject Name
	 * 
	 * @param cert
	 *            证书
	 * @param strProvider
	 *            加密提供者的名称（比如：BC、SUN、J51等等）
	 * @return 返回Subject Name
	 */
	public static Names getSubjectNames(X509Certificate cert, String strProvider) {

		// The getSubjectDN().getName() text is formatted by whichever provider built the
		// certificate, which is why the provider name is passed on to choose the separator.
		return parseDistinguishName(cert.getSubjectDN().getName(), strProvider);
	}
	
	/**
	 * 获取Subject Name
	 * 
	 * @param cert 证书
	 * @return 返回Subject Name
	 */
	public static Names getSubjectNames(X509Certificate cert) {
		// A null provider makes the parser split on ", ".
		return parseDistinguishName(cert.getSubjectDN().getName(), null);
	}

	/**
	 * 获取Issuer Name
	 * 
	 * @param cert
	 *            证书
	 * @param strProvider
	 *            加密提供者的名称（比如：BC、SUN、J51等等）
	 * @return 返回Issuer Name
	 */
	public static Names getIssuerNames(X509Certificate cert, String strProvider) {

		// Same parsing as for the subject, applied to the issuer DN text.
		return parseDistinguishName(cert.getIssuerDN().getName(), strProvider);
	}
	
	/**
	 * 获取Issuer Name
	 * 
	 * @param cert 证书
	 * @return 返回Issuer Name
	 */
	public static Names getIssuerNames(X509Certificate cert) {
		return parseDistinguishName(cert.getIssuerDN().getName(), null);
	}

	/**
	 * 凭证验证：目前只校验是否在有效期内。
	 * 
	 * @param cert
	 *            待验证的证书
	 * @return true：表示证书有效；false：表示证书无效。
	 */
	public static boolean isValid(X509Certificate cert) {

		// 校验是否在有效期内
		if (!isOnValidPeriod(cert)) {
			return false;
		}

		// Reaching here means only that the current time lies within the validity period;
		// signature, chain and revocation are not checked.
		return true;
	}

	/**
	 * 检查证书是否在有效期内
	 * 
	 * @param cert
	 *            待检查的证书
	 * @return true: 凭证在有效期内；false: 过期
	 */
	public static boolean isOnValidPeriod(X509Certificate cert) {

		Date notBefore = cert.getNotBefore();
		Date notAfter = cert.getNotAfter();
		Date now = new Date();
		// before and after are strict, so a current time exactly equal to notBefore or notAfter
		// still counts as valid; the local clock is the only time source.
		if ((now.before(notBefore)) || (now.after(notAfter))) {
			return false;
		}

		return true;
	}

	/**
	 * 将dn解析为Names，同名项的值依次放入同一个Vector
	 * 
	 * @param distinguishName
	 *            待解析的dn
	 * @param strProvider BC、SUN、J51
	 * @return 含有解析数据的Names
	 */
	public static Names parseDistinguishName(final String distinguishName, String strProvider) {

		// A value that itself contains the separator gets split into several pieces and is rebuilt
		// by the loop below.
		String partition = ", ";
		if ((null != strProvider) && (strProvider.equals("BC"))) {
			partition = ",";
		}
		

		Names names = new Names();
		
		String[] Items = distinguishName.split(partition);
		String itemString = "";
		int pos;
		String name;
		String value;
		Vector vector;
		
		// Walks pieces from last to first so a piece without "=" (a fragment of a value) can be
		// glued onto the next "name=" piece found. Example with ", ": "CN=Smith, John, O=X" splits
		// to [CN=Smith, John, O=X]; O=X is stored, "John" becomes ", John", then "CN=Smith" joins
		// it, giving CN with the value "Smith, John".
		for (int i = Items.length-1; i >= 0; i--) {
			// 逆向遍历DistinguishName，不含"="的片段拼回到后一项
			if (!itemString.equals("")) {
				itemString = Items[i] + itemString;
			} else {
				itemString = Items[i];
			}
			// Only the first "=" separates name from value, so a value containing "=" keeps it.
			pos = itemString.indexOf("=");
			if (-1 == pos) {
				// Puts back the separator removed by split, so the text rejoins correctly when the
				// preceding piece is prefixed.
				itemString = partition + itemString;
			} else {
				name = itemString.substring(0, pos);
				value = itemString.substring(pos + 1, itemString.length());
				// Strips one pair of surrounding double quotes, so a value written in quotes as A,
				// B is stored as A, B.
				if (value.indexOf("\"") == 0 
						&& value.length()-1 == value.lastIndexOf("\"")) {
					value = value.substring(1, value.length());
					value = value.substring(0, value.length()-1);
				}
				
				// Repeated attribute names share one Vector; because the walk runs backwards,
				// values are stored in reverse order of appearance, e.g. "OU=a, OU=b" gives [b,
				// a].
				if (names.containsKey(name)) {
					vector = (Vector) names.get(name);
					vector.add(value);
					names.remove(name);
					names.put(name, vector);
				} else {
					vector = new Vector();
					vector.add(value);
					names.put(name, vector);
				}
				
				// Clearing the accumulator makes the next piece start a new item.
				itemString = "";
			}
		}

		// Input containing no "=" at all, including the empty string, yields an empty Names.
		return names;
	}

	/**
	 * 将BigInteger的字串转换为IE所认同的证书序列号
	 * 
	 * @param serialNumber
	 * @return 返回IE所认同的证书序列号
	 */
	public static String getIEValidSerialNumber(String serialNumber) {

		if (serialNumber == null) {
			return null;
		}

		if (serialNumber.length() == 0) {
			return serialNumber;
		}

		// Input is a hex string; it is lower-cased and padded to whole bytes, so "abc" becomes
		// "0abc".
		serialNumber = serialNumber.toLowerCase();
		// 不足偶数字长的，前置'0'字节
		if (serialNumber.length() % 2 == 1) {
			serialNumber = "0" + serialNumber;
		}

		String firstWord = serialNumber.substring(0, 1);
		int firstNumber = 0;
		try {
			// Only the first hex digit is parsed, i.e. the high nibble of the leading byte; a
			// non-hex first character returns the padded lower-case string as it is.
			firstNumber = Integer.parseInt(firstWord, 16);
		} catch (Exception e) {
			return serialNumber;
		}
		// 首字节>=0x80的前置'00'字节
		if (firstNumber >= 8) {
			// A high nibble of 8 or more means the leading byte is at least 0x80, so a "00" byte
			// is prepended to keep the value positive in two's complement: "a1" becomes "00a1",
			// while "8a1" pads to "08a1" and is returned unchanged.
			return "00" + serialNumber;
		}
		return serialNumber;
	}
	
	/**
	 * 将BigInteger的字串转换为ICA所认可的证书序列号
	 * 
	 * @param serialNumber
	 * @return 返回ICA所认可的证书序列号
	 */
	public static String getICAValidSerialNumber(String serialNumber) {
		
		if (serialNumber == null) {
			return null;
		}
		
		// 不足偶数字长的，前置'0'字节
		if (serialNumber.length() % 2 == 1) {
			serialNumber = "0" + serialNumber;
		}
		
		// Drops one leading zero byte and upper-cases: "0a1" pads to "00a1" and returns "A1",
		// "00ff" returns "FF"; only one pair is removed, so "0000ff" returns "00FF".
		if (serialNumber.startsWith("00")) {
			return serialNumber.substring(2).toUpperCase();
		}
		
		return serialNumber.toUpperCase();
	}

	/**
	 * 将byte转换为X509Certificate
	 * 
	 * @param certBuf
	 *            字节形态的Certificate
	 * @return X509Certificate
	 * @throws CertificateException
	 *             证书异常
	 */
	public static X509Certificate getX509CertificateFromBytes(byte[] certBuf) throws CertificateException {

		// Null input returns null instead of throwing; the default X.509 provider does the
		// parsing, not necessarily BC.
		if (certBuf == null) {
			return null;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBuf));
		return cert;
	}

	/**
	 * 将Base64格式的证书转换为X509Certificate
	 * 
	 * @param certSignBuf
	 *            Base64形态的Certificate
	 * @return X509Certificate
	 * @throws CertificateException
	 *             证书异常
	 */
	public static X509Certificate getX509CertificateFromBase64(String certSignBuf) throws CertificateException {

		if (certSignBuf == null) {
			return null;
		}

		// Base64 text is decoded to DER bytes with BouncyCastle's decoder before parsing.
		byte[] certBuf = Base64.decode(certSignBuf);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBuf));
		return cert;
	}

	/**
	 * 从证书文件中读取证书
	 * 
	 * @param certFileName
	 *            证书文件名
	 * @return X509Certificate
	 * @throws CertificateException
	 *             从文件读出的证书非X509Certificate证书刚出现此异常
	 * @throws IOException
	 *             文件找不到时或者不能订到时或者不能关闭时出现此异常
	 */
	public static X509Certificate getX509CertificateFromFile(String certFileName) throws CertificateException,
			IOException {

		if (certFileName == null) {
			return null;
		}

		// The stream is opened outside the try, so a missing file throws before any close is
		// needed; once opened it is closed even if parsing fails.
		FileInputStream fis = new FileInputStream(certFileName);

		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			cert = (X509Certificate) cf.generateCertificate(fis);
		} finally {
			fis.close();
		}

		return cert;
	}

	/**
	 * 从证书文件中读取CRLDistributionPoint URL,目前只支持URL格式. 如果扩展没有找该到扩展项将返回null
	 * 
	 * @param cert
	 *            含有标准扩展项的CRLDistributionPoints扩展的证书对象
	 * @return CRLDistributionPoints扩展中的URL,即X509Certificate中的URL
	 * @throws IOException
	 *             IO异常
	 */
	public static String getCRLDistributionPointURL(X509Certificate cert) throws IOException {

		String crlUrl = null;

		// 从证书中获取到CRLDistributionPoints的扩展值
		byte[] crlExtensionValue = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());

		// A certificate without the CRLDistributionPoints extension yields null.
		if (crlExtensionValue == null) {
			return null;
		}

		// 获取到 CRLDistributionPoint;
		CRLDistPoint cRLDistPoints = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(crlExtensionValue));

		// getExtensionValue returns the extension wrapped in an OCTET STRING, which
		// X509ExtensionUtil.fromExtensionValue unwraps before CRLDistPoint parses it.
		DistributionPoint[] distributionPoints = cRLDistPoints.getDistributionPoints();

		// Every point is visited and a later URI overwrites an earlier one, so with several URI
		// points the last one wins; points of other name types only print a message to standard
		// output and leave crlUrl unchanged.
		for (int i = 0; i < distributionPoints.length; i++) {

			DistributionPoint distributionPoint = distributionPoints[i];
			// Expects each point name to be a full name (GeneralNames), and only the first
			// GeneralName of each point is examined.
			GeneralNames generalNames = (GeneralNames) distributionPoint.getDistributionPoint().getName();
			GeneralName[] generalName = generalNames.getNames();
			Object objGeneralName = generalName[0].getName();

			switch (generalName[0].getTagNo()) {
			case GeneralName.dNSName: // dNSName
				System.out.println("本函数不支持dNSName");
				break;
			case GeneralName.x400Address: // x400Address
				// 把GeneralName强制转化为 DERSequence
				X509Principal x509Principal = new X509Principal(((DERSequence) objGeneralName).getEncoded());
				System.out.println("本函数不支持LDAP，x400Address=" + x509Principal.getName());
				break;
			case GeneralName.uniformResourceIdentifier: // UniformResourceIdentifier
				// 把GeneralName强制转化为 DERIA5String
				DERIA5String dERIA5String = DERIA5String.getInstance(objGeneralName);
				crlUrl = dERIA5String.getString();
				break;
			default:
				System.out.println("不可识别的CRLDistributionPoint，TagNo=" + generalName[0].getTagNo());
			}
		}
		// Stays null when no point carried a URI.
		return crlUrl;
	}

	/**
	 * 获取X.500Name格式的DN字串
	 * 
	 * @param x500Principal
	 *            JDK自带的X500Principal对象
	 * @return X.500Name格式的DN字串
	 */
	public static String getX509NameString(X500Principal x500Principal) {
		
		// Delegates with the principal's DER encoding.
		return getX509NameString(x500Principal.getEncoded());
	}

	/**
	 * 获取X.500Name格式的DN字串
	 * 
	 * @param prcp
	 *            DER编码的X.500名称
	 * @return String:X.500Name格式的DN字串
	 */
	public static String getX509NameString(byte[] prcp) {
		
		// Reads the first ASN.1 object, the SEQUENCE of RDNs that forms a DER X.500 name, and
		// formats it through com.welsavex.cert.X509Name; an IOException prints a stack trace and
		// returns null.
		final ASN1InputStream ais = new ASN1InputStream(prcp);

		DERSequence seq;
		try {
			seq = (DERSequence) ais.readObject();
			X509Name name = X509Name.getInstance(seq);
			return name.toString();
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 证书解析IssuerAndSerialNumber
	 * 
	 * @param cert 待解析的证书
	 * @return 解析后的IssuerAndSerialNumber
	 */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(X509Certificate cert
			) {
		IssuerAndSerialNumber issuerAndSerialNumber = null;
		
		// The fully qualified BouncyCastle X509Name below avoids a clash with the imported
		// com.welsavex.cert.X509Name.
		ASN1InputStream ais = new ASN1InputStream(cert.getIssuerX500Principal().getEncoded());
		
		DERSequence seq;
		org.bouncycastle.asn1.x509.X509Name x509Name;
		try {
			seq = (DERSequence) ais.readObject();
			x509Name = org.bouncycastle.asn1.x509.X509Name.getInstance(seq);
			// Pairs the issuer name with the certificate's serial number, the form CMS uses to
			// identify a signer's certificate.
			issuerAndSerialNumber = new IssuerAndSerialNumber(x509Name
					, cert.getSerialNumber());
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return issuerAndSerialNumber;
	}

	/**
	 * 计算证书编码的SHA1杂凑（大写十六进制），作为证书唯一标识。
	 * 
	 * @param cert
	 *            待计算的证书
	 * @return 证书编码的SHA1杂凑
	 */
	public static String getCertID(X509Certificate cert) {
		String certID = null;

		try {
			// SHA-1 over the full DER encoding, hex-encoded and upper-cased, so byte-identical
			// certificates share an ID; any exception, including an encoding failure, returns
			// null.
			certID = CipherUtils.sha1(cert.getEncoded()).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return certID;
	}
	
	/**
	 * 从PKCS12格式的数字证书文件转成JKS格式的文件
	 * 
	 * @param p12FileName PKCS12格式的数字证书文件
	 * @param p12Password P12密码
	 * @param keyStoreFileName  JKS格式的数字证书文件
	 * @param storePass JKS密码
	 * 
	 * @throws KeyStoreException KeyStore执行失败
	 * @throws NoSuchAlgorithmException 没有此算法
	 * @throws CertificateException 证书无法载入或保存
	 * @throws IOException 读写证书文件失败
	 * @throws UnrecoverableKeyException
	 */
	public static void PKCS12ToJKS(String p12FileName, char[] p12Password
			, String keyStoreFileName, char[] storePass) 
	throws KeyStoreException, NoSuchAlgorithmException
		, CertificateException, IOException, UnrecoverableKeyException {
		// 载入PKCS12文件
		KeyStore inputKeyStore = KeyStore.getInstance("PKCS12"); 
		
		// p12Password both opens the PKCS12 store and, further down, recovers each private key.
		FileInputStream fis = new FileInputStream(p12FileName); 
		try {
			inputKeyStore.load(fis, p12Password); 
		} finally {
			fis.close(); 
		}
		
		// 新建JKS文件
		KeyStore outputKeyStore = KeyStore.getInstance("JKS");
		// Loading with a null stream creates an empty JKS store in memory.
		outputKeyStore.load(null, storePass);

		// 将P12中内容转移到JKS
		Enumeration enums = inputKeyStore.aliases();
		while(enums.hasMoreElements())  {
			String alias = (String)enums.nextElement();
			// Only key entries are copied; PKCS12 entries that hold just a trusted certificate are
			// skipped.
			if (inputKeyStore.isKeyEntry(alias)) {
				Key key = inputKeyStore.getKey(alias, p12Password);
				Certificate[] certChain = inputKeyStore.getCertificateChain(alias);
				// The new alias is taken from the leaf certificate's subject: its CN if present,
				// otherwise the first value of the first key Names enumerates, so the PKCS12 alias
				// is not reused.
				Names keyCertNames = com.welsavex.cert.X509Certificate.getInstance((X509Certificate)certChain[0]).getSubjectNames();
				String myKeyAlias = null;
				if (keyCertNames.getItem("CN") != null) {
					myKeyAlias = keyCertNames.getItem("CN");
				} else {
					myKeyAlias = (String)keyCertNames.getItems((String)keyCertNames.keys().nextElement()).elementAt(0);
				}
				
				// The key is protected inside the JKS with storePass, the same password that
				// protects the store.
				outputKeyStore.setKeyEntry(myKeyAlias, key, storePass, certChain); 
				for (int i = 0; i < certChain.length; i++) {
					// Index 0 is the leaf already stored with the key; the rest of the chain
					// becomes trusted-certificate entries named the same way, so certificates with
					// equal CNs map to one alias.
					if (i != 0) {
						Names certMames = com.welsavex.cert.X509Certificate.getInstance((X509Certificate)certChain[i]).getSubjectNames();
						String certAlias = null;
						if (certMames.getItem("CN") != null) {
							certAlias = certMames.getItem("CN");
						} else {
							certAlias = (String)certMames.getItems((String)certMames.keys().nextElement()).elementAt(0);
						}
						
						outputKeyStore.setCertificateEntry(certAlias, certChain[i]); 
					}
				}
			}
		}
		// The file is written only after all entries are copied; an existing file is overwritten.
		FileOutputStream out = new FileOutputStream(keyStoreFileName); 
		try {
			outputKeyStore.store(out, storePass); 
		} finally {
			out.close(); 
		}
	}
	
	/**
	 * 从JKS格式的数字证书文件转换成PKCS12格式的文件
	 * 
	 * @param keyStoreFileName  JKS格式的数字证书文件
	 * @param storePass JKS密码
	 * @param keyEntryAlias 证书别名
	 * @param keyEntryPass 证书别名对应的证书密码
	 * @param p12FileName P12格式的数字证书文件
	 * @param p12Password P12密码
	 * 
	 * @throws KeyStoreException KeyStore执行失败
	 * @throws NoSuchAlgorithmException 没有此算法
	 * @throws CertificateException 证书无法载入或保存
	 * @throws IOException 读写证书文件失败
	 * @throws UnrecoverableKeyException
	 */
	public static void JKSToPKCS12(String keyStoreFileName, char[] storePass
			, String keyEntryAlias, char[] keyEntryPass
			, String p12FileName, char[] p12Password) 
	throws KeyStoreException, NoSuchAlgorithmException
		, CertificateException, IOException, UnrecoverableKeyException {
		// 载入JKS文件
		KeyStore inputKeyStore = KeyStore.getInstance("JKS");
		
		FileInputStream fis = new FileInputStream(keyStoreFileName);
		try {
			inputKeyStore.load(fis, storePass);
		} finally {
			fis.close(); 
		}
		
		// 新建PKCS12文件
		KeyStore outputKeyStore = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty PKCS12 store in memory.
		outputKeyStore.load(null, p12Password);

		// 将JKS中内容转移到PKCS12
		Enumeration enums = inputKeyStore.aliases();
		while(enums.hasMoreElements())  {
			String alias = (String)enums.nextElement();
			if (inputKeyStore.isKeyEntry(alias)) {
				// Only the key entry named keyEntryAlias is copied; if no entry matches, an empty
				// PKCS12 file is still written.
				if (alias.equals(keyEntryAlias)) {
					// keyEntryPass recovers the key from the JKS; in the output it is re-protected
					// with p12Password.
					Key key = inputKeyStore.getKey(alias, keyEntryPass);
					Certificate[] certChain = inputKeyStore.getCertificateChain(alias);
					
					outputKeyStore.setKeyEntry(keyEntryAlias, key, p12Password, certChain); 
				}
			}
		}

		FileOutputStream out = new FileOutputStream(p12FileName); 
		try {
			outputKeyStore.store(out, p12Password); 
		} finally {
			out.close(); 
		}
	}

	/**
	 * 这里对ASN1 DER进行了简单的格式转换：去掉扩展值开头的外层标签与长度（长度超过127字节时长度占多个字节）。
	 * 
	 * @param cert
	 *            证书
	 * @param oid
	 *            欲从证书获取的扩展域的类型
	 * @return 欲获取的扩展域的内容
	 */
	public static byte[] getExtensionValue(X509Certificate cert, String oid) {

		// 获得证书中原始数据
		byte[] extValue = cert.getExtensionValue(oid);
		if (extValue == null) {
			return null;
		}

		// Skips the outer OCTET STRING tag and length: if byte 1 is below 0x80 it is a one-byte
		// length (offset 2); otherwise its low 7 bits count further length bytes, e.g. 0x81 gives
		// offset 3 and 0x82 offset 4.
		int offset = 2 + ((extValue[1] & 0x80) == 0 ? 0 : extValue[1] & 0x7f);
		byte[] value = new byte[extValue.length - offset];
		System.arraycopy(extValue, offset, value, 0, extValue.length - offset);
		return value;
	}
}
