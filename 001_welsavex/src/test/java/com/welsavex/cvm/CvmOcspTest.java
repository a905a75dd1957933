package com.welsavex.cvm;

import static com.welsavex.cvm.CvmPki.*;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * 作业23：经替身 OCSP 应答器在线验证证书，应答按演示CA的CRL给出。
 */
public class CvmOcspTest {

	private static HttpServer stub, authStub;

	private static String url, authUrl;

	@BeforeClass
	public static void startStubs() throws Exception {
		CvmPki.init();
		String[] opts = { "ca", caFile.getPath(), "crl", crlFile.getPath(), "ocspkey", ocspP12.getPath(), "password", "123456" };
		stub = startStub(opts);
		url = "http://127.0.0.1:" + stub.getAddress().getPort() + "/ocsp";
		String[] authOpts = new String[opts.length + 2];
		System.arraycopy(opts, 0, authOpts, 0, opts.length);
		authOpts[opts.length] = "ocspuser";
		authOpts[opts.length + 1] = "alice:s3cret";
		authStub = startStub(authOpts);
		authUrl = "http://alice:s3cret@127.0.0.1:" + authStub.getAddress().getPort() + "/ocsp";
	}

	@AfterClass
	public static void stopStubs() {
		stub.stop(0);
		authStub.stop(0);
		// CVM 装上的 SimpleAuthenticator 是全局的，不留给其他测试
		java.net.Authenticator.setDefault(null);
	}

	/** 作业23：正常证书 */
	@Test
	public void checksCertificateOnline() throws Exception {
		assertEquals(0, CVM.verifyCertificate(good, caCert, url));
	}

	@Test
	public void answersEachStatus() throws Exception {
		assertEquals(2, CVM.verifyCertificate(revoked, caCert, url));
		assertEquals(7, CVM.verifyCertificate(foreign, otherCaCert, url));
		assertEquals(1, CVM.verifyCertificate(expired, caCert, url));
		assertEquals(4, CVM.verifyCertificate(forged, caCert, url));
	}

	/** 地址中带“用户:口令@”，替身要求 Basic 认证 */
	@Test
	public void sendsCredentialsFromUrl() throws Exception {
		assertEquals(0, CVM.verifyCertificate(good, caCert, authUrl));
		assertEquals(2, CVM.verifyCertificate(revoked, caCert, authUrl));
	}
}
