/*
 * Round-trips the user key through PKCS#12, JKS and PKCS#12 files. It checks that failed
 * conversions and reads leave no descriptors open, and that extension values come back as the DER
 * OCTET STRING that was added. It also fixes the expected IE and ICA serial-number strings.
 */
package com.welsavex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welsavex.TestPki;

/**
 * CertUtils：P12与JKS互转（作业15），IE/ICA序列号格式。
 */
public class CertUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 作业15：P12转JKS（别名取CN）再转回P12，私钥与证书不变 */
	@Test
	public void p12ToJksAndBackKeepsKey() throws Exception {
		String p12 = new File(tmp.getRoot(), "user.p12").getPath();
		String jks = new File(tmp.getRoot(), "user.jks").getPath();
		String back = new File(tmp.getRoot(), "back.p12").getPath();
		FileUtils.saveBytesToFile(TestPki.keyStore("PKCS12"), p12);
		char[] pass = TestPki.PASSWORD.toCharArray();
		char[] storePass = "jkspass".toCharArray();

		// The JKS alias comes from the CN, which is user1 in USER_DN, so the next call can name
		// user1.
		CertUtils.PKCS12ToJKS(p12, pass, jks, storePass);
		// In the JKS store the key password is storePass too.
		CertUtils.JKSToPKCS12(jks, storePass, "user1", storePass, back, pass);

		// Reads the result back with the default provider.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(back);
		ks.load(in, pass);
		in.close();
		assertEquals(TestPki.userKeys.getPrivate(), ks.getKey("user1", pass));
		assertEquals(TestPki.userCert, ks.getCertificate("user1"));
	}

	/** 口令不对、文件不是证书时抛出异常，打开的文件都已关闭 */
	@Test
	public void failedConversionsCloseFiles() throws Exception {
		String p12 = new File(tmp.getRoot(), "user.p12").getPath();
		String jks = new File(tmp.getRoot(), "user.jks").getPath();
		String out = new File(tmp.getRoot(), "out").getPath();
		FileUtils.saveBytesToFile(TestPki.keyStore("PKCS12"), p12);
		FileUtils.saveBytesToFile(TestPki.keyStore("JKS"), jks);
		char[] wrong = "wrong".toCharArray();
		// Descriptor count taken before the three failures; a leaked stream would raise it.
		int before = TestPki.openFiles();
		try {
			CertUtils.PKCS12ToJKS(p12, wrong, out, wrong);
			fail("错误的P12口令也转换了");
		} catch (Exception expected) {
		}
		try {
			CertUtils.JKSToPKCS12(jks, wrong, "user1", wrong, out, wrong);
			fail("错误的JKS口令也转换了");
		} catch (Exception expected) {
		}
		try {
			// A JKS file is not a certificate encoding.
			CertUtils.getX509CertificateFromFile(jks);
			fail("JKS文件被当作证书读出");
		} catch (Exception expected) {
		}
		assertEquals(before, TestPki.openFiles());
	}

	/** 扩展值去掉外层 OCTET STRING 的标签与长度，长度占一个或多个字节 */
	@Test
	public void extensionValueWithShortAndLongLength() throws Exception {
		X509V3CertificateGenerator gen = TestPki.generator(TestPki.userKeys, TestPki.USER_DN, TestPki.CA_DN, 3);
		// 10 content bytes encode as tag, one length byte 0x0a and the content: 12 bytes.
		gen.addExtension("1.2.3.4", false, new DEROctetString(new byte[10]));
		// 200 exceeds 127, so the length takes the long form 0x81 0xc8, giving 203 bytes in all.
		gen.addExtension("1.2.3.5", false, new DEROctetString(new byte[200]));
		X509Certificate cert = gen.generate(TestPki.caKeys.getPrivate(), "BC");
		assertArrayEquals(new DEROctetString(new byte[10]).getEncoded(), CertUtils.getExtensionValue(cert, "1.2.3.4"));
		assertArrayEquals(new DEROctetString(new byte[200]).getEncoded(), CertUtils.getExtensionValue(cert, "1.2.3.5"));
	}

	@Test
	public void serialFormsPadForIEAndStripForICA() {
		// Expected IE forms are lowercase with even length. A1B2 gains a leading 00, while a1b2c
		// gains a single 0.
		assertEquals("00a1b2", CertUtils.getIEValidSerialNumber("A1B2"));
		assertEquals("0a1b2c", CertUtils.getIEValidSerialNumber("a1b2c"));
		// Expected ICA forms are uppercase with the leading 00 removed, and an odd length is
		// padded with one 0.
		assertEquals("A1B2", CertUtils.getICAValidSerialNumber("00a1b2"));
		assertEquals("0ABC", CertUtils.getICAValidSerialNumber("abc"));
	}
}
