package com.welsavex.security.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.PkiStubServer;

/**
 * 作业 24（时间戳）：在本进程内启动替身时间戳服务器（stubs.PkiStubServer），
 * 先照调用方的用法走一遍 TimeStampApi，再逐组检查它所依赖的规则。
 * 测试材料（CA 证书、带关键扩展用途 timeStamping 的时间戳证书、PKCS#12）用 BC 1.45 现做。
 */
public class TimeStampApiTest {

	private static final String FMT = "yyyy-MM-dd HH:mm:ss";

	private static HttpServer server;
	private static String url;
	private static X509Certificate caCert;
	private static KeyPair caKeys;

	@BeforeClass
	public static void startTsa() throws Exception {
		// The provider must be registered before the "BC" lookups below.
		Security.addProvider(new BouncyCastleProvider());
		caKeys = keys();
		caCert = cert("O=Welsavex Test,CN=测试时间戳根CA", caKeys.getPublic(), "O=Welsavex Test,CN=测试时间戳根CA", caKeys.getPrivate(), 1, true);
		KeyPair tsaKeys = keys();
		X509Certificate tsaCert = cert("O=Welsavex Test,CN=测试时间戳服务器", tsaKeys.getPublic(), "O=Welsavex Test,CN=测试时间戳根CA", caKeys.getPrivate(), 2, false);
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		// Loading with null creates an empty store; this must happen before entries are set.
		ks.load(null, null);
		// The chain is stored leaf first, then the CA.
		ks.setKeyEntry("tsa", tsaKeys.getPrivate(), "changeit".toCharArray(), new Certificate[] { tsaCert, caCert });
		File p12 = File.createTempFile("tsa", ".p12");
		p12.deleteOnExit();
		FileOutputStream out = new FileOutputStream(p12);
		ks.store(out, "changeit".toCharArray());
		out.close();

		// Port 0 picks a free port. Between close and the server start, another process could take
		// it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Hashtable opts = new Hashtable();
		opts.put("port", String.valueOf(port));
		opts.put("tsakey", p12.getPath());
		opts.put("password", "changeit");
		server = PkiStubServer.start(opts);
		url = "http://127.0.0.1:" + port + "/TS/TimeStamp";
	}

	@AfterClass
	public static void stopTsa() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** 摘要算法是静态的，每个测试后恢复默认的 SHA1 */
	@After
	public void resetAlg() {
		new TimeStampApi().setTimeStampAlg("sha1");
	}

	/** 作业 24：摘要、取时间戳、验证、读出时间，照调用方的用法 */
	@Test
	public void job24StampVerifyAndReadTime() throws Exception {
		// The time string holds whole seconds only, so the start is cut to the second:
		// 12:00:00.750 becomes 12:00:00.000, and a stamp made at 12:00:00.900 still reads as
		// 12:00:00, not before it.
		long before = System.currentTimeMillis() / 1000 * 1000;
		TimeStampApi ica = new TimeStampApi();
		ica.setTimeStampServerUrl(url, null, null);
		ica.setTimeStampB64Cert(new String(Base64.encode(caCert.getEncoded())));
		byte[] hash = TimeStampApi.getHash("招标文件正文");
		byte[] token = ica.addTimeStamp(hash);
		assertTrue("时间戳应验证成功", ica.verifyTimeStamp(token, hash));
		Date t = new SimpleDateFormat(FMT).parse(ica.getTimeFromTimeStamp(token, null));
		assertTrue("时间戳中的时间应是刚才: " + t, t.getTime() >= before && t.getTime() <= System.currentTimeMillis());
	}

	/** 另一份摘要、或不是签发时间戳证书的证书链，都验证不过 */
	@Test
	public void verifyFailsForOtherHashOrForeignChain() throws Exception {
		TimeStampApi ica = api();
		byte[] token = ica.addTimeStamp(TimeStampApi.getHash("原文"));
		assertTrue(ica.verifyTimeStamp(token, TimeStampApi.getHash("原文")));
		assertFalse("另一份摘要", ica.verifyTimeStamp(token, TimeStampApi.getHash("改过的原文")));
		// SHA-1 (the default, restored after each test) gives 20 bytes. The 21st byte is zero, so
		// this digest matches the stamped one on its first 20 bytes and must still fail.
		byte[] longer = new byte[21];
		System.arraycopy(TimeStampApi.getHash("原文"), 0, longer, 0, 20);
		assertFalse("前面相同、更长的摘要", ica.verifyTimeStamp(token, longer));
		// 证书链各实例共用：再建实例不丢掉已设置的证书；一个证书都没有时不能通过
		new TimeStampApi();
		assertTrue("新实例之后", ica.verifyTimeStamp(token, TimeStampApi.getHash("原文")));
		TimeStampApi.TIMESTAMP_CERTCHAIN.clear();
		assertFalse("没有可信的证书", ica.verifyTimeStamp(token, TimeStampApi.getHash("原文")));

		KeyPair other = keys();
		// The first name equals the real CA's name but the key is different, so a match on name
		// alone must not pass.
		String[] dns = { "O=Welsavex Test,CN=测试时间戳根CA", "O=Welsavex Test,CN=别的CA" };
		for (int i = 0; i < dns.length; i++) {
			TimeStampApi foreign = new TimeStampApi();
			TimeStampApi.TIMESTAMP_CERTCHAIN.clear();
			foreign.setTimeStampX509Cert(cert(dns[i], other.getPublic(), dns[i], other.getPrivate(), 9, true));
			assertFalse("未签发时间戳证书的链: " + dns[i], foreign.verifyTimeStamp(token, TimeStampApi.getHash("原文")));
		}
	}

	/** 连在一起的几个证书都保存；不能解析的证书抛出 IllegalArgumentException */
	@Test
	public void b64CertChainAndMalformedCert() throws Exception {
		TimeStampApi ica = api();
		byte[] token = ica.addTimeStamp(TimeStampApi.getHash("链"));
		TimeStampApi.TIMESTAMP_CERTCHAIN.clear();
		KeyPair other = keys();
		byte[] ca = caCert.getEncoded();
		byte[] foreign = cert("O=Welsavex Test,CN=别的CA", other.getPublic(), "O=Welsavex Test,CN=别的CA", other.getPrivate(), 9, true).getEncoded();
		// Two DER certificates are joined into one Base64 string; both must be stored.
		byte[] chain = new byte[ca.length + foreign.length];
		System.arraycopy(ca, 0, chain, 0, ca.length);
		System.arraycopy(foreign, 0, chain, ca.length, foreign.length);
		ica.setTimeStampB64Cert(new String(Base64.encode(chain)));
		assertEquals(2, TimeStampApi.TIMESTAMP_CERTCHAIN.size());
		assertTrue(ica.verifyTimeStamp(token, TimeStampApi.getHash("链")));
		// Half of the DER encoding cannot be parsed and must throw IllegalArgumentException.
		byte[] cut = new byte[ca.length / 2];
		System.arraycopy(ca, 0, cut, 0, cut.length);
		try {
			ica.setTimeStampB64Cert(new String(Base64.encode(cut)));
			fail("不完整的证书也设置了");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** 换到不要认证的服务器时不再带以前的用户名和口令；请求结束后连接都已关闭 */
	@Test
	public void serverChangeDropsCredentialsAndConnectionsClose() throws Exception {
		TimeStampApi ica = api();
		ica.setTimeStampServerUrl(url, "user", "secret");
		ica.setTimeStampServerUrl(url, null, null);
		// Dropped credentials become empty strings, not null.
		assertEquals("", TimeStampApi.TIMESTAMP_SERVER_USER);
		assertEquals("", TimeStampApi.TIMESTAMP_SERVER_PASSWORD);

		// Counts this process's open file descriptors through /proc, so this check depends on
		// Linux.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 3; i++) {
			ica.addTimeStamp(TimeStampApi.getHash("连接"));
			ica.getTSSystemTime();
		}
		// 服务一端在客户关闭后才关闭它的套接字
		for (int i = 0; i < 50 && new File("/proc/self/fd").list().length > before; i++) {
			Thread.sleep(100);
		}
		assertTrue(new File("/proc/self/fd").list().length <= before);
	}

	/** setTimeStampAlg("md5") 后摘要与时间戳都用 MD5；其他名称一律回到 SHA1 */
	@Test
	public void md5ThroughSetTimeStampAlg() throws Exception {
		TimeStampApi ica = api();
		// Given in upper case; the test name uses "md5", so the name match ignores case.
		ica.setTimeStampAlg("MD5");
		byte[] hash = TimeStampApi.getHash("abc");
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), hash);
		byte[] token = ica.addTimeStamp(hash);
		assertTrue(ica.verifyTimeStamp(token, hash));
		TimeStampToken tst = new TimeStampToken(new CMSSignedData(token));
		assertEquals(TSPAlgorithms.MD5, tst.getTimeStampInfo().getMessageImprintAlgOID());

		// Any name other than MD5 falls back to SHA1.
		ica.setTimeStampAlg("sha256");
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes()), TimeStampApi.getHash("abc"));
	}

	/** 文件的摘要等于其文本的摘要（文件大于读缓冲 10 KiB） */
	@Test
	public void fileHashEqualsTextHash() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 2000; i++) {
			text.append("第").append(i).append("行 line\n");
		}
		File f = File.createTempFile("tsa", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.toString().getBytes());
		out.close();
		// More than 10240 bytes, so reading the file takes more than one buffer.
		assertTrue(f.length() > 10240);
		assertArrayEquals(TimeStampApi.getHash(text.toString()), TimeStampApi.getFileHash(f.getPath()));
		// The file hash and the text hash must still match after switching to MD5.
		new TimeStampApi().setTimeStampAlg("md5");
		assertArrayEquals(TimeStampApi.getHash(text.toString()), TimeStampApi.getFileHash(f.getPath()));
	}

	/** 时间戳中的时间：flag 为 "GMT" 给格林威治时间，其他给本地时间；两者是同一时刻 */
	@Test
	public void timeFromTimeStampGmtAndLocal() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		// Shanghai is UTC+8 with no daylight saving, so the local and GMT strings always differ.
		// The finally block restores the default for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			TimeStampApi ica = api();
			byte[] token = ica.addTimeStamp(TimeStampApi.getHash("x"));
			// A lower-case flag still selects GMT.
			String gmt = ica.getTimeFromTimeStamp(token, "gmt");
			String local = ica.getTimeFromTimeStamp(token, null);
			assertEquals(local, ica.getTimeFromTimeStamp(token, "LOCAL"));
			assertNotEquals(gmt, local);
			assertEquals(parse(gmt, "GMT"), parse(local, "Asia/Shanghai"));
			long genTime = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo().getGenTime().getTime();
			// genTime is cut to whole seconds to match the string's precision.
			assertEquals(genTime / 1000 * 1000, parse(gmt, "GMT"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/** 向服务器要它的时间：yyyy-MM-dd HH:mm:ss，与本机时钟相差不过几秒 */
	@Test
	public void tsSystemTime() throws Exception {
		String time = api().getTSSystemTime();
		long t = new SimpleDateFormat(FMT).parse(time).getTime();
		assertTrue("服务器时间: " + time, Math.abs(t - System.currentTimeMillis()) < 5000);
	}

	/** 结束时间（按格林威治时间读）晚于时间戳时间为真，早于为假 */
	@Test
	public void timeStampTimeAgainstClosingDate() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			TimeStampApi ica = api();
			byte[] token = ica.addTimeStamp(TimeStampApi.getHash("y"));
			long ts = parse(ica.getTimeFromTimeStamp(token, "GMT"), "GMT");
			// The closing time is read as GMT. A minute either side of the stamp gives true or
			// false.
			assertTrue("晚一分钟结束", TimeStampApi.verifyTimeStampTimeByTime(token, format(ts + 60000)));
			assertFalse("早一分钟结束", TimeStampApi.verifyTimeStampTimeByTime(token, format(ts - 60000)));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/** 空的服务器地址被拒绝 */
	@Test
	public void emptyServerUrlRefused() {
		String[] urls = { null, "", "   " };
		for (int i = 0; i < urls.length; i++) {
			try {
				new TimeStampApi().setTimeStampServerUrl(urls[i], null, null);
				fail("应拒绝地址: [" + urls[i] + "]");
			} catch (IllegalArgumentException e) {
				// 预期
			}
		}
	}

	/** 指向替身服务器、信任测试 CA 的实例 */
	private static TimeStampApi api() {
		TimeStampApi ica = new TimeStampApi();
		ica.setTimeStampServerUrl(url, null, null);
		ica.setTimeStampX509Cert(caCert);
		return ica;
	}

	private static long parse(String s, String zone) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(FMT);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		return f.parse(s).getTime();
	}

	private static String format(long t) {
		SimpleDateFormat f = new SimpleDateFormat(FMT);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** 用 BC 1.45 做证书：CA 证书带 basicConstraints，否则带关键扩展用途 timeStamping */
	private static X509Certificate cert(String subject, PublicKey pub, String issuer, PrivateKey signer, int serial, boolean ca) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		g.setIssuerDN(new X509Principal(issuer));
		g.setSubjectDN(new X509Principal(subject));
		// Validity runs from one day back to one year ahead, so small clock differences do not
		// make the certificates not yet valid. 365 × 86400000 = 31,536,000,000 is beyond the int
		// range, so the L suffix matters.
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		g.setPublicKey(pub);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (ca) {
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else {
			// A time-stamp signer certificate is accepted only with timeStamping as a critical
			// extended key usage.
			g.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return g.generate(signer, "BC");
	}
}
