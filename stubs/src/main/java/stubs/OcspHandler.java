// 替身：本机测试用，不是产品的一部分。
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身（stand-in）：OCSP 应答器，不是真正的 OCSP 服务。
 * POST application/ocsp-request，按 -crl 指定的 CA 吊销列表逐项回答：
 * 正常、已吊销（带吊销时间和原因）、非 -ca 所指 CA 颁发的证书回答未知；
 * 应答由 -ocspkey 的私钥签名并附上其证书。给出 -ocspuser 用户:口令 时要求 HTTP Basic 认证。
 */
public class OcspHandler implements HttpHandler {

	private X509Certificate m_CaCert;

	private String m_CrlFile;

	private PrivateKey m_Key;

	private X509Certificate m_RespCert;

	/** 要求的 Basic 认证值，null 表示不认证 */
	private String m_Authorization = null;

	public OcspHandler(Hashtable opts) throws Exception {
		m_CaCert = (X509Certificate) readObject((String) opts.get("ca"), false);
		m_CrlFile = (String) opts.get("crl");
		KeyStore.PrivateKeyEntry entry = PkiStubServer.loadKey((String) opts.get("ocspkey"), (String) opts.get("password"));
		m_Key = entry.getPrivateKey();
		m_RespCert = (X509Certificate) entry.getCertificate();
		if (opts.get("ocspuser") != null) {
			m_Authorization = "Basic " + new String(Base64.encode(((String) opts.get("ocspuser")).getBytes()));
		}
	}

	/** 读取证书或 CRL 文件（DER 或 PEM） */
	private static Object readObject(String file, boolean crl) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream in = new FileInputStream(file);
		try {
			return crl ? (Object) cf.generateCRL(in) : cf.generateCertificate(in);
		} finally {
			in.close();
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			if (m_Authorization != null && !m_Authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ocsp\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			byte[] resp;
			try {
				resp = answer(new OCSPReq(body.toByteArray())).getEncoded();
			} catch (IOException e) {
				resp = new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, resp.length);
			OutputStream out = exchange.getResponseBody();
			out.write(resp);
			out.close();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * 按 CA 的 CRL 回答请求中的每一个证书
	 */
	private OCSPResp answer(OCSPReq req) throws Exception {
		// 每次重读 CRL，替换文件后无需重启
		X509CRL crl = (X509CRL) readObject(m_CrlFile, true);
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(m_RespCert.getPublicKey());
		Req[] list = req.getRequestList();
		for (int i = 0; i < list.length; i++) {
			CertificateID id = list[i].getCertID();
			if (!id.matchesIssuer(m_CaCert, "BC")) {
				gen.addResponse(id, new UnknownStatus(), new Date(), null, null);
				continue;
			}
			CertificateStatus status = CertificateStatus.GOOD;
			X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
			if (entry != null) {
				CRLReason reason = (entry.getRevocationReason() == null) ? null : new CRLReason(entry.getRevocationReason().ordinal());
				status = new RevokedStatus(new RevokedInfo(new DERGeneralizedTime(entry.getRevocationDate()), reason));
			}
			gen.addResponse(id, status, crl.getThisUpdate(), crl.getNextUpdate(), null);
		}
		String alg = "RSA".equals(m_Key.getAlgorithm()) ? "SHA256WITHRSA" : "SHA256WITHECDSA";
		BasicOCSPResp basic = gen.generate(alg, m_Key, new X509Certificate[] { m_RespCert }, new Date(), "BC");
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic);
	}
}
