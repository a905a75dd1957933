/*
 * Reads the CVM XML configuration and builds one CRLContext for each CRLContext element, keyed by
 * the subject DN of that context's CA certificate. For each element, getText reads the child texts
 * and getPath resolves them against the config file's directory. A missing CRL path is derived
 * from the CA path, and the retry list is parsed into seconds. The filled CRLContextConfInfo then
 * goes to the CRLContext constructor. Any exception in the loop, such as a missing CaFileName, a
 * bad retry number or a failing CRLContext, ends the whole load with no table returned.
 */
package com.welsavex.cvm;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 读取 CVM 的 XML 配置文件，为其中每个 CRLContext 元素建立一个 CRLContext。
 * 
 * <pre>
 * &lt;CVM&gt;
 *   &lt;CRLContext&gt;
 *     &lt;CaFileName&gt;demo/ca.cer&lt;/CaFileName&gt;           CA证书文件（必填）
 *     &lt;CrlFileName&gt;demo/ca.crl&lt;/CrlFileName&gt;         本地CRL文件，下载到的CRL也写到这里（缺省为CA文件名改为.crl）
 *     &lt;CrlUrl&gt;http://127.0.0.1:8080/ca.crl&lt;/CrlUrl&gt;   CRL下载地址：http://...、ldap://主机:端口/dn[@属性]（可空）
 *     &lt;RetryPolicy&gt;30,15,60&lt;/RetryPolicy&gt;            下载失败后依次等待的秒数（可空）
 *     &lt;NotCheckCRL&gt;false&lt;/NotCheckCRL&gt;               true 表示不检查CRL是否由该CA颁发
 *     &lt;AccountHash&gt;&lt;/AccountHash&gt;                     关联应用标示（可空）
 *   &lt;/CRLContext&gt;
 * &lt;/CVM&gt;
 * </pre>
 * 
 * 相对路径相对于配置文件所在目录。
 */
public class CVMConfigFactory {

	/**
	 * 读取配置文件
	 * 
	 * @param configFileName
	 *            配置文件路径
	 * @return key为CA证书主题名称，value为CRLContext
	 */
	public Hashtable getCRLContextHashtable(String configFileName) throws IOException, SAXException, ParserConfigurationException,
	        CertificateException, NoSuchProviderException {
		File configFile = new File(configFileName);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getDocumentElement();
		// getElementsByTagName searches all descendants, so a CRLContext nested at any depth under
		// the root is included.
		NodeList items = root.getElementsByTagName("CRLContext");

		Hashtable crlContexts = new Hashtable();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			CRLContextConfInfo confInfo = new CRLContextConfInfo();

			String caFilePath = getPath(configFile, getText(item, "CaFileName"));
			if (caFilePath == null) {
				throw new IOException("配置文件[" + configFileName + "]第" + (i + 1) + "个CRLContext缺少CaFileName");
			}
			String crlFilePath = getPath(configFile, getText(item, "CrlFileName"));
			if (crlFilePath == null) {
				// Example: demo/ca.cer becomes demo/ca.crl. Only a trailing .cer, .crt or .pem, in
				// any case, is dropped, so ca.pem.bak becomes ca.pem.bak.crl. The CA path is
				// already resolved, so the result is too.
				crlFilePath = caFilePath.replaceFirst("(?i)\\.(cer|crt|pem)$", "") + ".crl";
			}
			confInfo.setCAFilePath(caFilePath);
			confInfo.setCRLFilePath(crlFilePath);
			confInfo.setCRLUrl(getText(item, "CrlUrl"));

			String retryPolicyStr = getText(item, "RetryPolicy");
			if (retryPolicyStr != null) {
				// Example: "30, 15,60" gives {30, 15, 60} because each piece is trimmed. An empty
				// piece, as in "30,,60", makes parseInt throw an unchecked NumberFormatException.
				String[] arrayRetryPolicy = retryPolicyStr.split(",");
				int[] retryPolicy = new int[arrayRetryPolicy.length];
				for (int j = 0; j < arrayRetryPolicy.length; j++) {
					retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
				}
				confInfo.setRetryPolicy(retryPolicy);
			}
			confInfo.setNotCheckCRL("true".equalsIgnoreCase(getText(item, "NotCheckCRL")));
			confInfo.setAccountHash(getText(item, "AccountHash"));

			CRLContext crlContext = new CRLContext(confInfo);
			// Two elements whose CA certificates have the same subject DN share a key, so the
			// later one replaces the earlier.
			crlContexts.put(crlContext.getCaCert().getSubjectDNString(), crlContext);
		}
		return crlContexts;
	}

	/**
	 * 取子元素的文本，不存在或为空时返回null
	 */
	private static String getText(Element parent, String name) {
		// The search covers all descendants, so the first match in document order is used and any
		// others are ignored.
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			return null;
		}
		// Whitespace-only text counts as absent, so <CrlUrl> </CrlUrl> gives null, just as a
		// missing element does.
		String text = nodes.item(0).getTextContent().trim();
		return (text.length() == 0) ? null : text;
	}

	/**
	 * 相对路径按配置文件所在目录解析
	 */
	private static String getPath(File configFile, String path) {
		// Example: with config /etc/cvm/cvm.xml, demo/ca.cer becomes /etc/cvm/demo/ca.cer;
		// absolute paths and null are returned unchanged.
		if (path == null || new File(path).isAbsolute()) {
			return path;
		}
		return new File(configFile.getAbsoluteFile().getParentFile(), path).getPath();
	}
}
