package com.welsavex.util;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.File;
import java.security.KeyStore;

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

		CertUtils.PKCS12ToJKS(p12, pass, jks, storePass);
		CertUtils.JKSToPKCS12(jks, storePass, "user1", storePass, back, pass);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(back);
		ks.load(in, pass);
		in.close();
		assertEquals(TestPki.userKeys.getPrivate(), ks.getKey("user1", pass));
		assertEquals(TestPki.userCert, ks.getCertificate("user1"));
	}

	@Test
	public void serialFormsPadForIEAndStripForICA() {
		assertEquals("00a1b2", CertUtils.getIEValidSerialNumber("A1B2"));
		assertEquals("0a1b2c", CertUtils.getIEValidSerialNumber("a1b2c"));
		assertEquals("A1B2", CertUtils.getICAValidSerialNumber("00a1b2"));
		assertEquals("0ABC", CertUtils.getICAValidSerialNumber("abc"));
	}
}
