package com.welsavex.cryptorole.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welsavex.cryptorole.CryptoException;
import com.welsavex.cryptorole.NotSupportException;
import com.welsavex.cryptorole.SignatureVerifyException;
import com.welsavex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 发送方（作业19）与接收方（作业20）：按调用者的用法走一遍签名、验证、数字信封与文件加解密，
 * 以及出错的路径。密钥与证书由测试用BC生成，存入PFX与JKS。
 */
public class SenderRecipientTest {

	/**
	 * One temporary folder serves all tests. The keystores are built once per class and deleted
	 * afterwards.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String MSG = "测试报文abc";

	private static String pfx, jks;

	private static X509Certificate certA, certB;

	@BeforeClass
	public static void makeKeyStores() throws Exception {
		// The constructor's static block registers "BC" before the getInstance calls that name it.
		new SenderBcImpl(); // 注册BC
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(1024);
		KeyPair a = kpg.generateKeyPair(), b = kpg.generateKeyPair();
		certA = makeCert(a, "CN=发送者甲", 1);
		certB = makeCert(b, "CN=接收者乙", 2);

		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, null);
		// The PFX holds only key "a" with certA, so initCertWithKey(pfx, ...) picks A.
		p12.setKeyEntry("a", a.getPrivate(), "pfxpass".toCharArray(), new X509Certificate[] { certA });
		pfx = store(p12, "a.pfx", "pfxpass");

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// The JKS store password and key password differ, so each must reach its own call: load
		// and getKey.
		ks.setKeyEntry("b", b.getPrivate(), "keypass".toCharArray(), new X509Certificate[] { certB });
		jks = store(ks, "b.jks", "storepass");
	}

	/**
	 * Self-signed: the issuer equals the subject and the certificate is signed with its own key.
	 * The serial number lets the recipient find its entry in an envelope.
	 */
	private static X509Certificate makeCert(KeyPair kp, String dn, int serial) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X500Principal(dn));
		gen.setSubjectDN(new X500Principal(dn));
		// 86400000 ms is one day, so the certificate runs from yesterday to 365 days ahead.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSA");
		return gen.generate(kp.getPrivate(), "BC");
	}

	private static String store(KeyStore ks, String name, String password) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream fos = new FileOutputStream(f);
		ks.store(fos, password.toCharArray());
		fos.close();
		return f.getPath();
	}

	private static SenderBcImpl senderFromPfx() throws Exception {
		SenderBcImpl sender = new SenderBcImpl();
		sender.initCertWithKey(pfx, "pfxpass");
		return sender;
	}

	private static SenderBcImpl senderFromJks() throws Exception {
		SenderBcImpl sender = new SenderBcImpl();
		sender.initCertWithKey(jks, "storepass".toCharArray(), "b", "keypass".toCharArray());
		return sender;
	}

	private static RecipientBcImpl recipientFromJks() throws Exception {
		RecipientBcImpl recipient = new RecipientBcImpl();
		recipient.initCertWithKey(jks, "storepass".toCharArray(), "b", "keypass".toCharArray());
		return recipient;
	}

	private static RecipientBcImpl recipientFromPfx() throws Exception {
		RecipientBcImpl recipient = new RecipientBcImpl();
		recipient.initCertWithKey(pfx, "pfxpass".toCharArray());
		return recipient;
	}

	/**
	 * PKCS#7不含原文：signMessage(String)后verifySignature(String, String)返回签名者；
	 * signMessage(byte[])（DER）后verifySignature(byte[], byte[])对PFX与JKS中的密钥同样返回签名者
	 */
	@Test
	public void signDetachedThenVerify() throws Exception {
		String signed = senderFromPfx().signMessage(MSG);
		assertEquals(certA, new RecipientBcImpl().verifySignature(MSG, signed));

		byte[] p7 = senderFromPfx().signMessage(MSG.getBytes());
		assertEquals(certA, new RecipientBcImpl().verifySignature(MSG.getBytes(), p7));
		// The JKS key signs as B, so the returned signer must be certB.
		assertEquals(certB, new RecipientBcImpl().verifySignature(MSG.getBytes(), senderFromJks().signMessage(MSG.getBytes())));
	}

	/** PKCS#7含原文（JKS中的密钥）：verifySignature(String)返回签名者 */
	@Test
	public void signIncludeOriginalThenVerify() throws Exception {
		String signed = new String(Base64.encode(senderFromJks().signMessageIncludeOriginal(MSG.getBytes())));
		assertEquals(certB, new RecipientBcImpl().verifySignature(signed));
	}

	/** 非PKCS#7签名：doSign后doVerify */
	@Test
	public void doSignThenDoVerify() throws Exception {
		SenderBcImpl sender = senderFromPfx();
		byte[] digest = sender.doSign(MSG.getBytes());
		assertTrue(new RecipientBcImpl().doVerify(MSG.getBytes(), digest, sender.getSignerCert(), null));
	}

	/** 数字信封发给两个接收者，各自解开得到原文 */
	@Test
	public void envelopeToTwoRecipients() throws Exception {
		SenderBcImpl sender = new SenderBcImpl();
		sender.addRecipientCert(certA);
		// A certificate may be added as Base64 text of its DER encoding as well as an object.
		sender.addRecipientCert(new String(Base64.encode(certB.getEncoded())));
		byte[] enveloped = sender.encryptMessage(MSG.getBytes());
		assertEquals(MSG, new String(recipientFromPfx().decryptMessage(enveloped)));
		assertEquals(MSG, new String(recipientFromJks().decryptMessage(enveloped)));
	}

	/** encryptFile后decryptFile得回原文件 */
	@Test
	public void encryptFileThenDecryptFile() throws Exception {
		byte[] content = plainFile();
		SenderBcImpl sender = new SenderBcImpl();
		sender.addRecipientCert(certB);
		sender.encryptFile(tmp.getRoot() + "/plain.txt", tmp.getRoot() + "/plain.p7");
		recipientFromJks().decryptFile(tmp.getRoot() + "/plain.p7", tmp.getRoot() + "/plain.out");
		assertArrayEquals(content, FileUtils.readBytesFromFile(tmp.getRoot() + "/plain.out"));
	}

	/** encryptFileEx（P7密钥+3DES）后decryptFileEx得回原文件 */
	@Test
	public void encryptFileExThenDecryptFileEx() throws Exception {
		byte[] content = plainFile();
		SenderBcImpl sender = new SenderBcImpl();
		sender.addRecipientCert(certB);
		sender.encryptFileEx(tmp.getRoot() + "/plain.txt", tmp.getRoot() + "/plain.ex");
		recipientFromJks().decryptFileEx(tmp.getRoot() + "/plain.ex", tmp.getRoot() + "/plain.ex.out");
		assertArrayEquals(content, FileUtils.readBytesFromFile(tmp.getRoot() + "/plain.ex.out"));
	}

	private static byte[] plainFile() throws Exception {
		StringBuffer sb = new StringBuffer();
		// This gives 38890 UTF-8 bytes: 6890 digit bytes plus 2000 × (15-byte MSG + newline). The
		// 10240-byte stream loops therefore run three full reads plus 8170 bytes.
		for (int i = 0; i < 2000; i++) {
			sb.append(i).append(MSG).append('\n');
		}
		byte[] content = sb.toString().getBytes("UTF-8");
		FileUtils.saveBytesToFile(content, tmp.getRoot() + "/plain.txt");
		return content;
	}

	/** test.TestSignature源码中的签名（原文"abc"）能通过验证 */
	@Test
	public void testSignatureDataVerifies() throws Exception {
		// The same detached overload is used here, with original "abc"; the serial number
		// identifies the embedded signer.
		X509Certificate signer = new RecipientBcImpl().verifySignature("abc", TEST_SIGNATURE_P7);
		assertEquals(new BigInteger("43A4586E6251A59281CBE575AEEEDD48D0660800", 16), signer.getSerialNumber());
	}

	/** 验证出错：原文被改动为SignatureVerifyException（带签名者，String与byte[]两种），签名数据读不出为CryptoException */
	@Test
	public void verifyErrors() throws Exception {
		String signed = senderFromPfx().signMessage(MSG);
		try {
			// A single appended character must fail verification while still reporting certA as
			// signer.
			new RecipientBcImpl().verifySignature(MSG + "!", signed);
			fail("原文改动后应验证失败");
		}
		catch (SignatureVerifyException ex) {
			assertEquals(certA, ex.getSigner());
		}
		try {
			new RecipientBcImpl().verifySignature((MSG + "!").getBytes(), senderFromPfx().signMessage(MSG.getBytes()));
			fail("原文改动后应验证失败（byte[]）");
		}
		catch (SignatureVerifyException ex) {
			assertEquals(certA, ex.getSigner());
		}
		try {
			// Text that is not a PKCS#7 structure must raise CryptoException, not
			// SignatureVerifyException.
			new RecipientBcImpl().verifySignature(MSG, "不是PKCS#7");
			fail("签名数据读不出时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
	}

	/** 密钥出错：接收者不对、私钥未初始化都为CryptoException */
	@Test
	public void keyErrors() throws Exception {
		SenderBcImpl sender = new SenderBcImpl();
		// The envelope is addressed only to certA, so the JKS recipient (B) must be refused.
		sender.addRecipientCert(certA);
		byte[] enveloped = sender.encryptMessage(MSG.getBytes());
		try {
			recipientFromJks().decryptMessage(enveloped);
			fail("接收者不对时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
		try {
			new SenderBcImpl().signMessage(MSG);
			fail("私钥未初始化时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
	}

	/** 证书库口令不对：JKS与PFX的发送方、接收方都为CryptoException，证书库文件已关闭 */
	@Test
	public void wrongKeyStorePasswordClosesFile() throws Exception {
		// The same wrong value is used for the store and key passwords, so load fails before any
		// key lookup.
		char[] wrong = "wrong".toCharArray();
		// Counts open descriptors in /proc/self/fd, which works only on Linux. An equal count
		// afterwards shows each keystore stream was closed although load threw.
		int before = new File("/proc/self/fd").list().length;
		try {
			new SenderBcImpl().initCertWithKey(jks, wrong, "b", wrong);
			fail("JKS口令不对时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
		try {
			new SenderBcImpl().initCertWithKey(pfx, wrong);
			fail("PFX口令不对时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
		try {
			new RecipientBcImpl().initCertWithKey(jks, wrong, "b", wrong);
			fail("JKS口令不对时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
		try {
			new RecipientBcImpl().initCertWithKey(pfx, wrong);
			fail("PFX口令不对时应抛出CryptoException");
		}
		catch (CryptoException ex) {
		}
		assertEquals(before, new File("/proc/self/fd").list().length);
	}

	/** BC实现未重载的方法为NotSupportException */
	@Test
	public void notSupported() throws Exception {
		try {
			recipientFromJks().decryptMessageEx(new byte[0]);
			fail("Recipient.decryptMessageEx应不支持");
		}
		catch (NotSupportException ex) {
		}
		try {
			senderFromPfx().getTimeStamp(MSG.getBytes(), "http://localhost/tsa");
			fail("Sender.getTimeStamp应不支持");
		}
		catch (NotSupportException ex) {
		}
	}

	// 取自 welsavex 的 test.TestSignature
	private static final String TEST_SIGNATURE_P7 =
			"MIAGCSqGSIb3DQEHAqCAMIACAQExCzAJBgUrDgMCGgUAMIAGCSqGSIb3DQEHAQAAoIAwggNlMIICzqADAgECAhRDpFhuYlGl" +
			"koHL5XWu7t1I0GYIADANBgkqhkiG9w0BAQUFADCBvTEdMBsGA1UEChMUaVRydXNjaGluYSBDby4sIEx0ZC4xHjAcBgNVBAsT" +
			"FUNoaW5lc2UgVHJ1c3QgTmV0d29yazFAMD4GA1UECxM3VGVybXMgb2YgdXNlIGF0IGh0dHBzOi8vd3d3Lml0cnVzLmNvbS5j" +
			"bi9jdG5ycGEgKGMpMjAwNDE6MDgGA1UEAxMxaVRydXNjaGluYSBDTiBDb25zdW1lciBJbmRpdmlkdWFsIFN1YnNjcmliZXIg" +
			"Q0EtMTAeFw0wODA5MjcwMDAwMDBaFw0wODExMjUyMzU5NTlaMIGQMR0wGwYDVQQKDBRpVHJ1c2NoaW5hIENvLiwgTHRkLjEs" +
			"MCoGA1UECwwjQ29uc3VtZXIgU2VydmljZXMgQ2VudGVyIEZyZWUgRW1haWwxHDAaBgNVBAMME+S5neaBkuaYn+a1i+ivlS0w" +
			"MDExIzAhBgkqhkiG9w0BCQEWFHh1X21pbmdAaXRydXMuY29tLmNuMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCqBMZu" +
			"PK39RY+JVD2n9qFDhbkuJAAmxfbq+PrfzHFmoQmf2y/jyF8o+LCYb8a/49Njtc58OknSklBY3cMToy+DLyqix+CpiiNmqGAx" +
			"ukVwrx/AZdTohp2DDxCGD4ykhDcpo2Y2ExQfygolKuDnn/UutwNWOa9tmVpyoSWsJTtE1QIDAQABo4GMMIGJMAkGA1UdEwQC" +
			"MAAwCwYDVR0PBAQDAgWgMG8GA1UdHwRoMGYwZKBioGCGXmh0dHA6Ly9pY2EtcHVibGljLml0cnVzLmNvbS5jbi9jZ2ktYmlu" +
			"L2l0cnVzY3JsLnBsP0NBPUFGODNCOTYzQ0VDNEZBNDc2Mzc0NDI1OTRGMDVDRjYwNUU1MEE0Q0MwDQYJKoZIhvcNAQEFBQAD" +
			"gYEAagqVXL2jdRmJzof6tIcDRCrodR7fOZkWYFdJvzRRar/f2dREZbbs2Ht2c4IIrkcs52kT/RJ2hE4hMkvsZN77ni94oG1x" +
			"Qv7l2DuJG19aqT0vzqEAdlgEGXQkzhXCusLt+cxk5dLtxF9RrQAoxjX/h2N+s6HGafHWKrC1vZz+jJYAADGCAdwwggHYAgEB" +
			"MIHWMIG9MR0wGwYDVQQKExRpVHJ1c2NoaW5hIENvLiwgTHRkLjEeMBwGA1UECxMVQ2hpbmVzZSBUcnVzdCBOZXR3b3JrMUAw" +
			"PgYDVQQLEzdUZXJtcyBvZiB1c2UgYXQgaHR0cHM6Ly93d3cuaXRydXMuY29tLmNuL2N0bnJwYSAoYykyMDA0MTowOAYDVQQD" +
			"EzFpVHJ1c2NoaW5hIENOIENvbnN1bWVyIEluZGl2aWR1YWwgU3Vic2NyaWJlciBDQS0xAhRDpFhuYlGlkoHL5XWu7t1I0GYI" +
			"ADAJBgUrDgMCGgUAoF0wGAYJKoZIhvcNAQkDMQsGCSqGSIb3DQEHATAcBgkqhkiG9w0BCQUxDxcNMDgxMTE4MTQxMDE3WjAj" +
			"BgkqhkiG9w0BCQQxFgQUqZk+NkcGgWq6PiVxeFDCbJzQ2J0wDQYJKoZIhvcNAQEBBQAEgYAUHYr/sJN/Na1iwSOIYqT0IHCb" +
			"wf/VdpIwylIag/nlZPPi1/RtkbAtKxwD8SUbtjjtRRZtEalF8PUBKolOcyuWDP5VnptG+6mYeMsLFpCMzQ8lALkeSDTkC7W5" +
			"py/hudU62h8qS7ULc1GERPNIuB7b3CdIbEMLhp9RWZc9uWyfyAAAAAAAAA==";

}

// End of SenderRecipientTest.java
