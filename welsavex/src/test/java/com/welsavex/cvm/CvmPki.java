package com.welsavex.cvm;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import stubs.PkiStubServer;

import com.sun.net.httpserver.HttpServer;

/**
 * 测试材料：用 BC 1.45 生成演示 CA、它的 CRL（吊销序列号 2）和各种用户证书，写入临时目录；
 * 另可在本机空闲端口上启动 stubs.PkiStubServer。整个 JVM 只生成一次。
 */
class CvmPki {

	static final long DAY = 24L * 3600 * 1000;

	static final String CA_DN = "CN=Demo CA,O=Welsavex Test";

	static final BigInteger REVOKED_SERIAL = BigInteger.valueOf(2);

	static File dir;

	static KeyPair caKey, otherKey;

	static X509Certificate caCert, otherCaCert, hashCaCert;

	/** 演示CA签发：有效、过期、吊销、吊销且过期；伪造（同颁发者名，他人密钥）；他CA签发；带 accountHash */
	static X509Certificate good, expired, revoked, revokedExpired, forged, foreign, hashed;

	static File caFile, crlFile, ocspP12;

	private static CvmPki instance;

	static synchronized void init() throws Exception {
		if (instance != null)
			return;
		instance = new CvmPki();
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		dir = java.nio.file.Files.createTempDirectory("cvm-test").toFile();
		long now = System.currentTimeMillis();
		Date past = new Date(now - 30 * DAY), yesterday = new Date(now - DAY), later = new Date(now + 365 * DAY);
		caKey = keyPair();
		otherKey = keyPair();
		KeyPair userKey = keyPair();
		caCert = cert(CA_DN, caKey, CA_DN, caKey, 1, past, later, null);
		otherCaCert = cert("CN=Other CA,O=Welsavex Test", otherKey, "CN=Other CA,O=Welsavex Test", otherKey, 1, past, later, null);
		hashCaCert = cert("CN=Hash CA,O=Welsavex Test", otherKey, "CN=Hash CA,O=Welsavex Test", otherKey, 1, past, later, null);
		good = cert("CN=good", userKey, CA_DN, caKey, 1, past, later, null);
		revoked = cert("CN=revoked", userKey, CA_DN, caKey, 2, past, later, null);
		revokedExpired = cert("CN=revoked expired", userKey, CA_DN, caKey, 2, past, yesterday, null);
		expired = cert("CN=expired", userKey, CA_DN, caKey, 3, past, yesterday, null);
		forged = cert("CN=forged", userKey, CA_DN, otherKey, 4, past, later, null);
		foreign = cert("CN=foreign", userKey, "CN=Other CA,O=Welsavex Test", otherKey, 5, past, later, null);
		hashed = cert("CN=hashed", userKey, "CN=Hash CA,O=Welsavex Test", otherKey, 6, past, later, "another-account");

		caFile = write("ca.cer", caCert.getEncoded());
		crlFile = write("ca.crl", crl(caKey, CA_DN).getEncoded());
		X509Certificate ocspCert = cert("CN=Demo OCSP", userKey, CA_DN, caKey, 7, past, later, null);
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry("ocsp", userKey.getPrivate(), "123456".toCharArray(), new X509Certificate[] { ocspCert, caCert });
		ocspP12 = new File(dir, "ocsp.p12");
		FileOutputStream out = new FileOutputStream(ocspP12);
		ks.store(out, "123456".toCharArray());
		out.close();
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	static X509Certificate cert(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey, long serial, Date from, Date to,
	        String accountHash) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setNotBefore(from);
		gen.setNotAfter(to);
		gen.setPublicKey(subjectKey.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (subject.equals(issuer))
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		if (accountHash != null)
			gen.addExtension(com.welsavex.cert.X509Certificate.ACCOUNT_HASH_OID, false, new DERUTF8String(accountHash));
		return gen.generate(issuerKey.getPrivate(), "BC");
	}

	/** CA的CRL：吊销序列号 2，不带吊销原因 */
	static X509CRL crl(KeyPair key, String issuer) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setThisUpdate(new Date(System.currentTimeMillis() - 3600 * 1000));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + 7 * DAY));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addCRLEntry(REVOKED_SERIAL, new Date(System.currentTimeMillis() - DAY), 0);
		return gen.generate(key.getPrivate(), "BC");
	}

	static File write(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** 写一个配置文件，每个 entries 元素是一个 CRLContext 的内层 XML */
	static String config(String name, String[] entries) throws Exception {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CVM>\n");
		for (int i = 0; i < entries.length; i++)
			sb.append("<CRLContext>").append(entries[i]).append("</CRLContext>\n");
		sb.append("</CVM>\n");
		return write(name, sb.toString().getBytes("UTF-8")).getPath();
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** 在空闲端口上启动替身服务，opts 为“名,值”交替 */
	static HttpServer startStub(String[] opts) throws Exception {
		Hashtable h = new Hashtable();
		for (int i = 0; i + 1 < opts.length; i += 2)
			h.put(opts[i], opts[i + 1]);
		h.put("port", String.valueOf(freePort()));
		return PkiStubServer.start(h);
	}
}
