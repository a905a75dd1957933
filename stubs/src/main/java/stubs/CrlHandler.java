// 替身：本机测试用，不是产品的一部分。
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身（stand-in）：CRL 分发点，不是真正的 CA 服务。
 * GET /文件名.crl 返回 -crldir 目录中的同名 CRL 文件，供 cvm.CRLDownloadThread 通过 http 下载 CRL。
 */
public class CrlHandler implements HttpHandler {

	/** CRL 文件所在目录 */
	private File m_CrlDir;

	public CrlHandler(Hashtable opts) {
		m_CrlDir = new File((String) opts.get("crldir"));
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			// 只取最后一段文件名，只提供 .crl 文件，不允许访问目录以外的文件（目录中可能还有私钥）
			String name = new File(exchange.getRequestURI().getPath()).getName();
			File file = new File(m_CrlDir, name);
			if (!name.toLowerCase().endsWith(".crl") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] buf = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				while (off < buf.length) {
					int n = in.read(buf, off, buf.length - off);
					if (n < 0)
						break;
					off += n;
				}
			} finally {
				in.close();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
			exchange.sendResponseHeaders(200, buf.length);
			OutputStream out = exchange.getResponseBody();
			out.write(buf);
			out.close();
		} finally {
			exchange.close();
		}
	}
}
