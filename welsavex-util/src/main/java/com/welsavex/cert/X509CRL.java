package com.welsavex.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

import com.welsavex.util.FileUtils;

/**
 * 证书吊销列表（BC CRL对象）：可从字节、文件或URL读取，并检查是否在本次与下次更新之间。
 */
public class X509CRL extends X509CRLObject {

	/**
	 * 下载CRL时连接与读取的超时（毫秒）
	 */
	private static final int TIMEOUT = 30000;

	private X509CRL(CertificateList c) throws CRLException {
		super(c);
	}

	/**
	 * 由DER或PEM编码的字节构造CRL
	 * 
	 * @param crlBuf
	 *            CRL编码
	 * @return CRL
	 * @throws CertificateException
	 *             没有X.509证书工厂
	 * @throws CRLException
	 *             不是X.509 CRL
	 * @throws IOException
	 *             编码解析出错
	 */
	public static X509CRL getInstance(byte[] crlBuf) throws CertificateException, CRLException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		java.security.cert.X509CRL crl = (java.security.cert.X509CRL) cf.generateCRL(new ByteArrayInputStream(crlBuf));
		return new X509CRL(CertificateList.getInstance(ASN1Object.fromByteArray(crl.getEncoded())));
	}

	/**
	 * 从CRL文件读取
	 * 
	 * @param crlFileName
	 *            CRL文件名
	 * @return CRL
	 * @throws CertificateException
	 *             没有X.509证书工厂
	 * @throws CRLException
	 *             不是X.509 CRL
	 * @throws IOException
	 *             读文件出错
	 */
	public static X509CRL getInstanceFromFile(String crlFileName) throws CertificateException, CRLException, IOException {
		return getInstance(FileUtils.readBytesFromFile(crlFileName));
	}

	/**
	 * 从URL（http等）下载CRL
	 * 
	 * @param crlUrl
	 *            CRL的下载地址
	 * @return CRL
	 * @throws CertificateException
	 *             没有X.509证书工厂
	 * @throws CRLException
	 *             下载到的不是X.509 CRL
	 * @throws IOException
	 *             网络出错或超时
	 */
	public static X509CRL getInstanceFromURL(String crlUrl) throws CertificateException, CRLException, IOException {
		URLConnection conn = new URL(crlUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		InputStream in = conn.getInputStream();
		try {
			return getInstance(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	/**
	 * @return true：当前时间在thisUpdate与nextUpdate之间（没有nextUpdate时只看thisUpdate）
	 */
	public boolean isOnValidPeriod() {
		Date now = new Date();
		if (now.before(getThisUpdate())) {
			return false;
		}
		return getNextUpdate() == null || !now.after(getNextUpdate());
	}
}
