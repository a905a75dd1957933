// 替身：本机测试用，不是产品的一部分。
package stubs;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.sun.net.httpserver.HttpServer;

/**
 * 替身（stand-in）：本机测试用的 PKI 服务器，不是任何真正的 CA 产品。
 * 一个 HTTP 服务同时充当 CRL 分发点（GET 文件）、OCSP 应答器（POST /ocsp）
 * 和时间戳服务器（POST /TS/TimeStamp），供 welsavex 的 cvm.CVM 与
 * security.tools.TimeStampApi 在没有真实服务器的机器上调用。
 * <p>
 * 用法：PkiStubServer -port 端口 [-crldir CRL目录]
 * [-ca CA证书 -crl CA的CRL -ocspkey 应答器P12 [-ocspuser 用户:口令]] [-tsakey 时间戳P12] [-password P12口令]
 */
public class PkiStubServer {

	/**
	 * 按选项启动服务，只监听本机回环地址
	 * 
	 * @param opts
	 *            选项名（不带“-”）到值
	 * @return 已启动的服务
	 */
	public static HttpServer start(Hashtable opts) throws Exception {
		if (null == Security.getProvider("BC")) {
			Security.addProvider(new BouncyCastleProvider());
		}
		int port = Integer.parseInt((String) opts.get("port"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		if (opts.get("crldir") != null) {
			server.createContext("/", new CrlHandler(opts));
		}
		if (opts.get("ocspkey") != null) {
			server.createContext("/ocsp", new OcspHandler(opts));
		}
		if (opts.get("tsakey") != null) {
			server.createContext("/TS", new TimeStampHandler(opts));
		}
		server.start();
		return server;
	}

	/**
	 * 读取 PKCS#12 文件中的第一个私钥项
	 */
	static KeyStore.PrivateKeyEntry loadKey(String p12File, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		FileInputStream in = new FileInputStream(p12File);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias)) {
				return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
			}
		}
		throw new IllegalArgumentException("PKCS#12 文件中没有私钥: " + p12File);
	}

	public static void main(String[] args) throws Exception {
		Hashtable opts = new Hashtable();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i].substring(1), args[i + 1]);
		}
		if (opts.get("port") == null) {
			System.out.println("用法: PkiStubServer -port 端口 [-crldir CRL目录] [-ca CA证书 -crl CA的CRL -ocspkey 应答器P12 [-ocspuser 用户:口令]] [-tsakey 时间戳P12] [-password P12口令]");
			return;
		}
		start(opts);
		System.out.println("PKI 替身服务已在 127.0.0.1:" + opts.get("port") + " 启动");
	}
}
