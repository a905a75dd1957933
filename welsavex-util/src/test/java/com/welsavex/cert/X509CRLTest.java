/*
 * Builds a CA-signed CRL that lists the user certificate's serial, saves it and reloads it from a
 * file. It then checks revocation, the signature and the validity period.
 */
package com.welsavex.cert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welsavex.TestPki;
import com.welsavex.util.FileUtils;

/**
 * CRL：从文件读出，吊销的证书被认出；过了nextUpdate即不在有效期内。
 */
public class X509CRLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * nextUpdateOffset is milliseconds from now, and thisUpdate lies two minutes back. The single
	 * entry carries reason code 1.
	 */
	private static byte[] crl(long nextUpdateOffset) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X509Name(TestPki.CA_DN));
		gen.setThisUpdate(new Date(System.currentTimeMillis() - 120000L));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + nextUpdateOffset));
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		gen.addCRLEntry(TestPki.userCert.getSerialNumber(), new Date(), 1);
		return gen.generate(TestPki.caKeys.getPrivate(), "BC").getEncoded();
	}

	@Test
	public void crlFromFileRevokesListedSerialAndExpires() throws Exception {
		File file = new File(tmp.getRoot(), "ca.crl");
		// nextUpdate one hour ahead, so the period check holds.
		FileUtils.saveBytesToFile(crl(3600000L), file.getPath());
		X509CRL current = X509CRL.getInstanceFromFile(file.getPath());
		assertTrue(current.isOnValidPeriod());
		assertTrue(current.isRevoked(TestPki.userCert));
		// The CA's serial 1 is not listed.
		assertFalse(current.isRevoked(TestPki.caCert));
		current.verify(TestPki.caCert.getPublicKey());

		// A nextUpdate one minute in the past fails the period check.
		assertFalse(X509CRL.getInstance(crl(-60000L)).isOnValidPeriod());
	}
}
