/*
 * Builds, once per class load, an RSA key pair each for a CA and a user, plus two certificates
 * signed with the CA's private key. These are kept in public static fields that the tests share.
 * generator prepares an unsigned certificate that callers may extend before signing. keyStore
 * packs the user key and chain into a store's bytes, and openFiles counts this process's
 * descriptors for leak checks.
 */
package com.welsavex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * 测试用的密钥与证书：自签名CA及其签发的用户证书(CN=user1)，可存为P12（BC 1.45格式）或JKS。
 */
public class TestPki {

	public static final String CA_DN = "CN=Test CA,O=Welsavex";
	public static final String USER_DN = "O=Welsavex,CN=user1,E=user1@example.com";
	public static final String PASSWORD = "123456";

	public static KeyPair caKeys;
	public static KeyPair userKeys;
	public static X509Certificate caCert;
	public static X509Certificate userCert;

	static {
		// Registers Bouncy Castle only when it is absent, so the "BC" provider name used below
		// resolves.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try {
			caKeys = newKeyPair();
			userKeys = newKeyPair();
			// Self-signed: subject and issuer are both CA_DN, with serial 1.
			caCert = generator(caKeys, CA_DN, CA_DN, 1).generate(caKeys.getPrivate(), "BC");
			// Issuer CA_DN makes the user certificate's issuer string equal the CA's subject
			// string.
			userCert = generator(userKeys, USER_DN, CA_DN, 2).generate(caKeys.getPrivate(), "BC");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/** 证书生成器，已设好名称、公钥、序列号、一年有效期与签名算法；调用者可再加扩展后签发 */
	public static X509V3CertificateGenerator generator(KeyPair subjectKeys, String subject, String issuer, long serial) {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X509Name(issuer));
		gen.setSubjectDN(new X509Name(subject));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		// 365L makes the product a long; 31,536,000,000 ms would overflow an int.
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		return gen;
	}

	/** 用户私钥与证书链[用户, CA]，别名user1，密码PASSWORD；type为"PKCS12"（用BC写）或"JKS" */
	public static byte[] keyStore(String type) throws Exception {
		KeyStore ks = "JKS".equals(type) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, "BC");
		// An empty store must be loaded before any entry can be set.
		ks.load(null, null);
		ks.setKeyEntry("user1", userKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { userCert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASSWORD.toCharArray());
		return out.toByteArray();
	}

	/** 本进程打开的文件数（Linux 的 /proc/self/fd），用来查出没有关闭的文件和连接 */
	public static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}
}
