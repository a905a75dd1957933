/*
 * Reads a fixed certificate from a Base64 string and from DER and PEM files. It checks the
 * certificate's DN strings, name items, serial and CRL distribution point. Using certificates from
 * TestPki, it also checks that an issuer DN string equals the CA's subject DN string, that
 * signatures verify in one direction only, and that the account-hash extension is read.
 */
package com.welsavex.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welsavex.TestPki;
import com.welsavex.util.FileUtils;

/**
 * 读证书（作业14）：Base64与文件得到同一证书，DN、名称、序列号、CRL地址；颁发者DN即CA主题DN；accountHash扩展。
 */
public class X509CertificateTest {

	/** test.TestCertificate中的证书 */
	static final String BASE64 = "MIIDZTCCAs6gAwIBAgIUQ6RYbmJRpZKBy+V1ru7dSNBmCAAwDQYJKoZIhvcNAQEFBQAwgb0xHTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGluZXNlIFRydXN0IE5ldHdvcmsxQDA+BgNVBAsTN1Rlcm1zIG9mIHVzZSBhdCBodHRwczovL3d3dy5pdHJ1cy5jb20uY24vY3RucnBhIChjKTIwMDQxOjA4BgNVBAMTMWlUcnVzY2hpbmEgQ04gQ29uc3VtZXIgSW5kaXZpZHVhbCBTdWJzY3JpYmVyIENBLTEwHhcNMDgwOTI3MDAwMDAwWhcNMDgxMTI1MjM1OTU5WjCBkDEdMBsGA1UECgwUaVRydXNjaGluYSBDby4sIEx0ZC4xLDAqBgNVBAsMI0NvbnN1bWVyIFNlcnZpY2VzIENlbnRlciBGcmVlIEVtYWlsMRwwGgYDVQQDDBPkuZ3mgZLmmJ/mtYvor5UtMDAxMSMwIQYJKoZIhvcNAQkBFhR4dV9taW5nQGl0cnVzLmNvbS5jbjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAqgTGbjyt/UWPiVQ9p/ahQ4W5LiQAJsX26vj638xxZqEJn9sv48hfKPiwmG/Gv+PTY7XOfDpJ0pJQWN3DE6Mvgy8qosfgqYojZqhgMbpFcK8fwGXU6Iadgw8Qhg+MpIQ3KaNmNhMUH8oKJSrg55/1LrcDVjmvbZlacqElrCU7RNUCAwEAAaOBjDCBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIFoDBvBgNVHR8EaDBmMGSgYqBghl5odHRwOi8vaWNhLXB1YmxpYy5pdHJ1cy5jb20uY24vY2dpLWJpbi9pdHJ1c2NybC5wbD9DQT1BRjgzQjk2M0NFQzRGQTQ3NjM3NDQyNTk0RjA1Q0Y2MDVFNTBBNENDMA0GCSqGSIb3DQEBBQUAA4GBAGoKlVy9o3UZic6H+rSHA0Qq6HUe3zmZFmBXSb80UWq/39nURGW27Nh7dnOCCK5HLOdpE/0SdoROITJL7GTe+54veKBtcUL+5dg7iRtfWqk9L86hAHZYBBl0JM4VwrrC7fnMZOXS7cRfUa0AKMY1/4djfrOhxmnx1iqwtb2c/oyW";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 作业14：同test.TestCertificate */
	@Test
	public void readsExampleCertificate() throws Exception {
		X509Certificate x509 = X509Certificate.getInstance(BASE64);
		// Items follow the encoding order, and a comma inside a value is escaped with a backslash.
		assertEquals("O=iTruschina Co.\\, Ltd.,OU=Consumer Services Center Free Email,CN=九恒星测试-001,E=xu_ming@itrus.com.cn",
				x509.getSubjectDNString());
		Names names = x509.getSubjectNames();
		// getItem looks up a single item by its short name.
		assertEquals("九恒星测试-001", names.getItem("CN"));
		assertEquals("xu_ming@itrus.com.cn", names.getItem("E"));
		// Only the tail is compared, because the issuer DN carries further items before CN.
		assertTrue(x509.getIssuerDNString().endsWith(",CN=iTruschina CN Consumer Individual Subscriber CA-1"));
		// Lowercase hex with no separators: 20 serial bytes give 40 digits.
		assertEquals("43a4586e6251a59281cbe575aeeedd48d0660800", x509.getHexSerialNumber());
	}

	@Test
	public void derAndPemFilesGiveSameCertificateAndCrlUrl() throws Exception {
		File der = new File(tmp.getRoot(), "user.cer");
		// Raw DER bytes.
		FileUtils.saveBytesToFile(Base64.decode(BASE64), der.getPath());
		File pem = new File(tmp.getRoot(), "user.pem");
		// The same certificate in PEM armour, so getInstanceFromFile must accept both forms.
		FileUtils.saveBytesToFile(("-----BEGIN CERTIFICATE-----\n" + BASE64 + "\n-----END CERTIFICATE-----\n").getBytes(), pem.getPath());

		X509Certificate fromBase64 = X509Certificate.getInstance(BASE64);
		// Relies on equality between two separately parsed instances.
		assertEquals(fromBase64, X509Certificate.getInstanceFromFile(der.getPath()));
		X509Certificate fromPem = X509Certificate.getInstanceFromFile(pem.getPath());
		assertEquals(fromBase64.getSubjectDNString(), fromPem.getSubjectDNString());
		// Read from the CRL distribution points extension of the PEM copy.
		assertEquals("http://ica-public.itrus.com.cn/cgi-bin/itruscrl.pl?CA=AF83B963CEC4FA47637442594F05CF605E50A4CC",
				fromPem.getCRLDistributionPointURL());
	}

	/** CVM以CA的主题DN字串为键、以用户证书的颁发者DN字串查找 */
	@Test
	public void issuerStringIsCaSubjectStringAndVerifiesSignature() throws Exception {
		X509Certificate ca = X509Certificate.getInstance(TestPki.caCert);
		X509Certificate user = X509Certificate.getInstance(TestPki.userCert);
		// A CA is looked up by this string, so the two must match exactly.
		assertEquals(ca.getSubjectDNString(), user.getIssuerDNString());
		assertTrue(user.verify(ca));
		// Fails because the user's key did not sign the CA certificate.
		assertFalse(ca.verify(user));
	}

	@Test
	public void accountHashIsReadFromItsExtension() throws Exception {
		X509V3CertificateGenerator gen = TestPki.generator(TestPki.userKeys, TestPki.USER_DN, TestPki.CA_DN, 3);
		// Added as non-critical, holding a UTF8String value.
		gen.addExtension(X509Certificate.ACCOUNT_HASH_OID, false, new DERUTF8String("A1B2C3"));
		X509Certificate cert = X509Certificate.getInstance(gen.generate(TestPki.caKeys.getPrivate(), "BC"));
		assertEquals("A1B2C3", cert.getAccountHash());
		// Without the extension the result is null rather than an exception.
		assertNull(X509Certificate.getInstance(TestPki.userCert).getAccountHash());
	}
}
