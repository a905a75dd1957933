/*
 * Signs a fixed byte array with a key loaded from PKCS#12 bytes, binary or Base64, or from a JKS
 * store. It checks that CMS verification passes, returns the signer certificate, refuses changed
 * data and survives a short java.version value. It also checks that a file signature verifies. The
 * last test builds attached SignedData directly with Bouncy Castle and reads the encapsulated
 * content back.
 */
package com.welsavex.server.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import com.welsavex.TestPki;

/**
 * PKCS#7签名（作业16）：P12/JKS签名、验证、签名者证书、文件摘要签名、原文。
 */
public class MessageSignTest {

	/**
	 * Encoded in the platform charset; the same bytes feed both signing and verifying.
	 */
	private static final byte[] DATA = "待签名的数据".getBytes();

	/** 作业16：二进制P12签名，验证通过，取出签名者证书 */
	@Test
	public void signsWithP12AndVerifies() throws Exception {
		MessageSign ms = new MessageSign();
		ms.InitP12(TestPki.keyStore("PKCS12"), TestPki.PASSWORD);
		String p7 = ms.SignMsg(DATA);
		assertTrue(CMS.verifySignature(p7, DATA));
		assertEquals(TestPki.userCert, CMS.getSignerCertificate(p7));
	}

	/** 版本号不足三个字符（如某版本的第一个正式版"21"）的运行环境上照样验证 */
	@Test
	public void verifiesOnShortJavaVersion() throws Exception {
		MessageSign ms = new MessageSign();
		ms.InitP12(TestPki.keyStore("PKCS12"), TestPki.PASSWORD);
		String p7 = ms.SignMsg(DATA);
		String version = System.getProperty("java.version");
		// Two characters, fewer than three. The old value is restored in finally so later tests
		// see the real one.
		System.setProperty("java.version", "21");
		try {
			assertTrue(CMS.verifySignature(p7, DATA));
			assertEquals(TestPki.userCert, CMS.getSignerCertificate(p7));
		} finally {
			System.setProperty("java.version", version);
		}
	}

	/** 数据被改动时BC报摘要不符，CMS.verifySignature以CMSException拒绝（不是返回false） */
	@Test
	public void verifyRefusesChangedData() throws Exception {
		MessageSign ms = new MessageSign();
		// The store is passed Base64-encoded here, so InitP12 accepts that form as well.
		ms.InitP12(Base64.encode(TestPki.keyStore("PKCS12")), TestPki.PASSWORD);
		String p7 = ms.SignMsg(DATA);
		try {
			CMS.verifySignature(p7, "被改动的数据".getBytes());
			fail("改动的数据通过了验证");
		} catch (CMSException expected) {
		}
	}

	/** 签名原文为文件MD5的Base64加msg */
	@Test
	public void signFileWithJksAndVerifySignfile() throws Exception {
		MessageSign ms = new MessageSign();
		// JKS needs the alias, user1, which TestPki.keyStore sets.
		ms.InitKeyStore(TestPki.keyStore("JKS"), "user1", TestPki.PASSWORD);
		byte[] file = "文件内容".getBytes();
		byte[] p7 = ms.SignFile(file, "msg").getBytes();
		assertTrue(MessageSign.VerifySignfile(p7, file, "msg"));
	}

	@Test
	public void p7OriginalTextIsTheEncapsulatedData() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(TestPki.userKeys.getPrivate(), TestPki.userCert, CMSSignedDataGenerator.DIGEST_SHA1);
		// true encapsulates DATA inside the SignedData, which getP7OriginalText then reads back.
		byte[] p7 = gen.generate(new CMSProcessableByteArray(DATA), true, "BC").getEncoded();
		assertArrayEquals(DATA, CMS.getP7OriginalText(new String(Base64.encode(p7))));
		try {
			// null is rejected with CMSException carrying exactly the message asserted below.
			CMS.getP7OriginalText(null);
			fail("null参数取到了原文");
		} catch (CMSException expected) {
			assertEquals("参数(pkcs7,data)不能为null", expected.getMessage());
		}
	}
}
