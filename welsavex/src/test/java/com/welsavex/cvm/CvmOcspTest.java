package com.welsavex.cvm;

import static com.welsavex.cvm.CvmPki.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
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
		authOpts[opts.length + 1] = "alice:s3(ret";
		authStub = startStub(authOpts);
		authUrl = "http://alice:s3(ret@127.0.0.1:" + authStub.getAddress().getPort() + "/ocsp";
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
		assertEquals(1, CVM.verifyCertificate(expired, caCert, url));
		assertEquals(4, CVM.verifyCertificate(forged, caCert, url));
		// 演示CA的应答者不是他CA签发的，它的应答不采信
		try {
			CVM.verifyCertificate(foreign, otherCaCert, url);
			fail("应答者不是他CA签发的");
		} catch (OCSPException e) {
			// 预期
		}
	}

	/** 地址中带“用户:口令@”（口令中有正则表达式的特殊字符），替身要求 Basic 认证 */
	@Test
	public void sendsCredentialsFromUrl() throws Exception {
		assertEquals(0, CVM.verifyCertificate(good, caCert, authUrl));
		assertEquals(2, CVM.verifyCertificate(revoked, caCert, authUrl));
	}

	private static byte[] m_answer;

	/** CA 签名的应答说的是另一张证书（good）：所查的 revoked 状态未知 */
	@Test
	public void answerAboutOtherCertificateIsUnknown() throws Exception {
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(caKey.getPublic());
		gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, caCert, good.getSerialNumber()), CertificateStatus.GOOD);
		BasicOCSPResp basic = gen.generate("SHA256WITHRSA", caKey.getPrivate(), new X509Certificate[] { caCert }, new Date(), "BC");
		m_answer = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();
		HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixed.createContext("/ocsp", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, m_answer.length);
			ex.getResponseBody().write(m_answer);
			ex.close();
		});
		fixed.start();
		String fixedUrl = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/ocsp";
		try {
			assertEquals(7, CVM.verifyCertificate(revoked, caCert, fixedUrl));
			assertEquals(0, CVM.verifyCertificate(good, caCert, fixedUrl));
		} finally {
			fixed.stop(0);
		}
	}
}
