package com.welsavex.cvm;

import static com.welsavex.cvm.CvmPki.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * 作业21、22：按配置的CA与CRL（本地文件、http、ldap）验证证书；增删、列出支持的CA。
 */
public class CvmCrlTest {

	@BeforeClass
	public static void material() throws Exception {
		CvmPki.init();
	}

	private static String entry(String caFile, String crlFile, String crlUrl, String accountHash) {
		return "<CaFileName>" + caFile + "</CaFileName>" + (crlFile == null ? "" : "<CrlFileName>" + crlFile + "</CrlFileName>")
		        + (crlUrl == null ? "" : "<CrlUrl>" + crlUrl + "</CrlUrl>") + "<RetryPolicy>1</RetryPolicy>"
		        + (accountHash == null ? "" : "<AccountHash>" + accountHash + "</AccountHash>");
	}

	/** 反复验证，直到后台线程下载到CRL（不再是5）或超时 */
	private static int verifyAfterDownload(X509Certificate cert) throws InterruptedException {
		int status = CVM.verifyCertificate(cert);
		for (int i = 0; status == 5 && i < 100; i++) {
			Thread.sleep(100);
			status = CVM.verifyCertificate(cert);
		}
		return status;
	}

	/** 作业21：配置文件中的CA与本地CRL */
	@Test
	public void verifiesWithConfiguredCaAndCrl() throws Exception {
		CVM.reconfig(config("job21.xml", new String[] { entry("ca.cer", "ca.crl", null, null) }));
		assertEquals(0, CVM.verifyCertificate(good));
	}

	/** 作业22：从文件增加CA、列出、删除；从对象增加CA（CRL经http下载） */
	@Test
	public void addsListsAndRemovesSupportedCa() throws Exception {
		CVM.reconfig(new File(dir, "none.xml").getPath());
		CVM.addSupportCA(caFile.getPath(), null, "", false);
		assertEquals(0, CVM.verifyCertificate(good));
		String list = CVM.listCRLContexts();
		assertTrue(list, list.contains("SubjectDN=[" + com.welsavex.cert.X509Certificate.getInstance(caCert).getSubjectDNString() + "]"));
		assertTrue(list, list.contains("CRLExist=[true]") && list.contains("RetryPolicy=[]"));

		CVM.removeSupportCA(com.welsavex.cert.X509Certificate.getInstance(caCert));
		assertEquals(3, CVM.verifyCertificate(good));

		HttpServer stub = startStub(new String[] { "crldir", dir.getPath() });
		try {
			CVM.addSupportCA(com.welsavex.cert.X509Certificate.getInstance(caCert), "http://127.0.0.1:" + stub.getAddress().getPort()
			        + "/ca.crl", "1,1", false);
			assertEquals(2, verifyAfterDownload(revoked));
			assertTrue(CVM.listCRLContexts().contains("RetryPolicy=[1,1]"));
		} finally {
			stub.stop(0);
		}
	}

	/** 本地CRL与配置文件上的各种结果，以及没有可读配置文件 */
	@Test
	public void answersEachStatus() throws Exception {
		CvmPki.write("nocrl.cer", otherCaCert.getEncoded());
		CvmPki.write("hash.cer", hashCaCert.getEncoded());
		CvmPki.write("hash.crl", crl(otherKey, "CN=Hash CA,O=Welsavex Test").getEncoded());
		CVM.reconfig(config("status.xml", new String[] { entry("ca.cer", null, null, null), entry("nocrl.cer", null, null, null),
		        entry("hash.cer", null, null, "MY-ACCOUNT") }));
		assertEquals(0, CVM.verifyCertificate(good));
		assertEquals(1, CVM.verifyCertificate(expired));
		assertEquals(2, CVM.verifyCertificate(revoked));
		assertEquals(6, CVM.verifyCertificate(revokedExpired));
		assertEquals(4, CVM.verifyCertificate(forged));
		assertEquals(5, CVM.verifyCertificate(foreign));
		assertEquals(8, CVM.verifyCertificate(hashed));

		CVM.reconfig(config("job21.xml", new String[] { entry("ca.cer", "ca.crl", null, null) }));
		assertEquals(3, CVM.verifyCertificate(foreign));

		CVM.reconfig(new File(dir, "missing.xml").getPath());
		assertEquals(-1, CVM.verifyCertificate(good));
	}

	/** 另一个线程不断reconfig时，验证照常得到结果 */
	@Test
	public void verifiesWhileAnotherThreadReconfigures() throws Exception {
		final String conf = config("race.xml", new String[] { entry("ca.cer", "ca.crl", null, null) });
		CVM.reconfig(conf);
		Thread reconfig = new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++)
					CVM.reconfig(conf);
			}
		};
		reconfig.start();
		try {
			while (reconfig.isAlive())
				assertEquals(0, CVM.verifyCertificate(good));
		} finally {
			reconfig.join();
		}
	}

	/** CRL经http从替身服务下载，第一次可能因正在下载而得5 */
	@Test
	public void downloadsCrlOverHttp() throws Exception {
		HttpServer stub = startStub(new String[] { "crldir", dir.getPath() });
		try {
			String url = "http://127.0.0.1:" + stub.getAddress().getPort() + "/ca.crl";
			CVM.reconfig(config("http.xml", new String[] { entry("ca.cer", "http.crl", url, null) }));
			assertEquals(2, verifyAfterDownload(revoked));
			assertTrue(new File(dir, "http.crl").isFile());
		} finally {
			stub.stop(0);
		}
	}

	/** CRL经ldap下载：默认属性 certificateRevocationList;binary，以及 dn@属性 */
	@Test
	public void downloadsCrlOverLdap() throws Exception {
		InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("dc=test");
		conf.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(conf);
		byte[] crl = crl(caKey, CA_DN).getEncoded();
		ldap.add(new Entry("dc=test", new Attribute("objectClass", "domain"), new Attribute("dc", "test")));
		ldap.add(new Entry("cn=ca1,dc=test", new Attribute("objectClass", "device"), new Attribute("certificateRevocationList;binary", crl)));
		ldap.add(new Entry("cn=ca2,dc=test", new Attribute("objectClass", "device"), new Attribute("authorityRevocationList", crl)));
		ldap.startListening();
		try {
			String url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/";
			CVM.reconfig(config("ldap1.xml", new String[] { entry("ca.cer", "ldap1.crl", url + "cn=ca1,dc=test", null) }));
			assertEquals(2, verifyAfterDownload(revoked));
			CVM.reconfig(config("ldap2.xml", new String[] { entry("ca.cer", "ldap2.crl", url + "cn=ca2,dc=test@authorityRevocationList", null) }));
			assertEquals(0, verifyAfterDownload(good));
		} finally {
			ldap.shutDown(true);
		}
	}
}
