/*
 * Keeps a process-wide table of supported issuing CAs, keyed by subject DN, each mapped to a
 * CRLContext holding the CA certificate, its CRL file and URL, and a retry policy, and checks user
 * certificates either offline against that table or online against an OCSP server. The table is
 * loaded from a config file through init (via config, reconfig, or lazily on the first offline
 * verify), or built entry by entry with addSupportCA, and entries are dropped with
 * removeSupportCA. Offline verification finds the issuer, then checks the signature, the
 * revocation, the validity period and an optional account hash, and returns the status code of the
 * first failing check. Online verification builds an OCSP request, posts it over HTTP, checks the
 * signed response against the CA, and maps the entry for the certificate to a status code. All
 * state is static, and init replaces the whole table, leaving it null on failure so that the next
 * offline verify loads it again.
 */
package com.welsavex.cvm;

import com.welsavex.cert.X509Certificate;
import com.welsavex.cryptorole.CryptoException;
import com.welsavex.util.CertUtils;
import com.welsavex.util.FileUtils;
import com.welsavex.util.RegexUtils;
import com.welsavex.util.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Base64;

/**
 * 证书验证中心(Certificate Validation Management Center)<br>
 * 验证证书状态, 包括有效期检验、证书签名检验、证书是否吊销、证书是否收录与关联应用标示(accountHash)的检验。
 * 
 * <pre>
 * ================================================================
 * 调用方法:
 * 
 * 在程序开始时: 调用 config() 接口设置CVM需要支持的用户证书颁发机构，或者使用系统默认的配置文件;
 * 在验证证书时: 调用 verifyCertificate() 接口验证证书状态。
 * 
 * 返回信息: 验证成功返回0,验证失败返回错误代码;
 * 
 * 其它接口，如 reconfig（重新配置）、addSupportCA（添加支持的CA证书）、removeSupportCA（删除支持的CA证书）、listCRLContexts（列出支持的CA）等，供扩展应用使用;
 * ================================================================
 * </pre>
 */
public class CVM implements CertificateStatus {

	/**
	 * CVM 层级日志
	 */
	private static Log log = LogFactory.getLog("WELSAVEX-CVM");

	/**
	 * CA上下文Hashtable，key为CA主题名称，value为CRLContext对象。
	 */
	private static Hashtable crlContexts = null;

	/**
	 * 默认属性配置文件名称
	 */
	private static String DEFAULT_CONFIG_FILE_NAME = "config.xml";

	/**
	 * 属性配置文件名
	 */
	private static String configFileName = null;

	/**
	 * 需要使用的提供者
	 */
	private static String OCSP_PROVIDER = "BC";

	/**
	 * 使用指定配置文件作为配置文件位置，如未初始化进行初始化操作，如已经初始化则不予理睬。
	 * 
	 * @param fileName
	 *            配置文件的完整路径名
	 */
	public static void config(String fileName) {
		// 如果已经初始化，打印信息，不再初始化
		if (crlContexts != null) {
			// Once any table exists, whether from an earlier config, a successful init or
			// addSupportCA, the given file name is ignored entirely; reconfig is the way to switch
			// files.
			log.debug("配置文件已经初始化。" + configFileName);
		} else {
			// 传递配置文件的完整路径名并初始化。
			configFileName = fileName;
			// configFileName must be set before init, because init reads the static field rather
			// than taking a parameter.
			init();
		}
	}

	/**
	 * 使用新的配置文件位置并重新加载。
	 * 
	 * @param fileName
	 *            配置文件的完整路径名
	 */
	public static void reconfig(String fileName) {
		//传入属性的配置文件名，并重新初始化；读完后才替换CA对应的hashtable数据，读取失败则清空
		configFileName = fileName;
		// Unlike config, this always reloads, and because init assigns a whole new table (or
		// null), CAs added earlier through addSupportCA are lost either way.
		init();
	}

	/**
	 * 增加一个支持的CA证书，该CA证书由证书文件提供。
	 * 
	 * @param cACertFilePath
	 *            CA证书的绝对路径，文件后缀为.cer或者.crt或者.pem
	 * @param crlUrl
	 *            证书吊销列表的下载URL
	 * @param retryPolicyStr
	 *            下载失败尝试周期，以逗号分隔，如“30,15,60”表示尝试3次，失败后依次等待30、15、60再重试。
	 * @param notCheckCRL
	 *            是否检验证书对应的CRL是否被吊销，true表示不进行检验，仅仅检验是否有效和有效期，false表示需要检验。
	 * @throws CertificateException
	 *             无效的证书
	 * @throws NoSuchProviderException
	 *             找不到所需的安全提供者
	 * @throws IOException
	 *             I/O错误
	 */
	public static void addSupportCA(String cACertFilePath, String crlUrl, String retryPolicyStr, boolean notCheckCRL)
	        throws CertificateException, NoSuchProviderException, IOException {
		// Only paths ending in one of the certificate extensions, matched without regard to case,
		// are accepted; any other path is logged and ignored without an exception, so 'ca.der'
		// adds nothing.
		boolean match = RegexUtils.matchesIgnoreCase(cACertFilePath, ".*(.cer|.crt|.pem)$");
		if (!match) {
			log.error("(addSupportCA)第一个参数必须是后缀名为.cer或者.crt或者.pem的证书文件的绝对路径！");
			return;
		}

		// 读取证书文件
		X509Certificate cACert = X509Certificate.getInstanceFromFile(cACertFilePath);

		// Hashtable没有初始化，初始化hashtable。
		if (crlContexts == null) {
			crlContexts = new Hashtable();
		}

		// 如果已经存在，直接返回
		if (crlContexts.get(cACert.getSubjectDNString()) != null) {
			// CAs are keyed by subject DN, so a second certificate with the same DN is ignored and
			// the first context, with its URL and policy, is kept; the certificate file has
			// already been read by this point.
			log.info("(addSupportCA)[" + cACert.getSubjectDNString() + "]已存在。");
			return;
		}

		// 不存在，新增。
		CRLContextConfInfo confInfo = new CRLContextConfInfo();
		// The CRL file sits beside the CA file with the extension swapped, so '/ca/root.PEM' gives
		// '/ca/root.crl'.
		String crlFilePath = RegexUtils.replaceLastIgnoreCase(cACertFilePath, ".cer|.crt|.pem", ".crl");

		confInfo.setCAFilePath(cACertFilePath);
		confInfo.setCRLFilePath(crlFilePath);
		confInfo.setCRLUrl(crlUrl);

		// 设置失败重试的策略。
		int[] retryPolicy = null;
		if (retryPolicyStr != null && !retryPolicyStr.equals("")) {

			// Each comma-separated entry is trimmed and parsed, so ' 30, 15,60' gives {30, 15,
			// 60}; a non-numeric entry makes Integer.parseInt throw NumberFormatException before
			// the CA is added, while null or an empty string leaves the policy null.
			String[] arrayRetryPolicy = retryPolicyStr.split(",");
			retryPolicy = new int[arrayRetryPolicy.length];
			for (int j = 0; j < arrayRetryPolicy.length; j++) {
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}
		confInfo.setRetryPolicy(retryPolicy);

		confInfo.setNotCheckCRL(notCheckCRL);

		// The key is read back from the context's own CA certificate; verifyCertificate finds this
		// entry when a user certificate's issuer DN string equals that subject DN string.
		CRLContext crlContext = new CRLContext(confInfo);
		crlContexts.put(crlContext.getCaCert().getSubjectDNString(), crlContext);
		log.debug("CVM.addSupportCA，增加CA[" + crlContext.getCaCert().getSubjectDNString() + "]");
	}

	/**
	 * 增加一个支持的CA证书，该CA证书由证书对象提供。
	 * 
	 * @param cACert
	 *            该CA证书
	 * @param crlUrl
	 *            证书吊销列表的下载URL
	 * @param retryPolicyStr
	 *            下载失败尝试周期，以逗号分隔，如“30,15,60”表示尝试3次，失败后依次等待30、15、60再重试。
	 * @param notCheckCRL
	 *            是否检验证书对应的CRL是否被吊销，true表示不进行检验，仅仅检验是否有效和有效期，false表示需要检验。
	 * @throws CertificateException
	 *             无效的证书
	 * @throws NoSuchProviderException
	 *             找不到所需的安全提供者
	 * @throws IOException
	 *             I/O错误
	 */
	public static void addSupportCA(X509Certificate cACert, String crlUrl, String retryPolicyStr, boolean notCheckCRL)
	        throws IOException, CertificateException, NoSuchProviderException {

		// Hashtable没有初始化，初始化hashtable。
		if (crlContexts == null) {
			crlContexts = new Hashtable();
		}

		// 如果已经存在，直接返回
		if (crlContexts.get(cACert.getSubjectDNString()) != null) {
			log.info("(addSupportCA)[" + cACert.getSubjectDNString() + "]已存在。");
			return;
		}

		// 不存在，新增。
		CRLContextConfInfo confInfo = new CRLContextConfInfo();

		// 建立一个临时CA文件名。
		File tmpDir = SystemUtils.getJavaIoTmpDir();
		String tmpDirString = tmpDir.getAbsolutePath();
		// The CA certificate is written to the system temp directory under its certificate ID, so
		// the context can be built from a file path in the same way as in the file-based overload;
		// the CRL path uses the same ID with a .crl extension.
		String cACertFilePath = tmpDirString + SystemUtils.FILE_SEPARATOR + cACert.getCertID() + ".cer";
		String crlFilePath = tmpDirString + SystemUtils.FILE_SEPARATOR + cACert.getCertID() + ".crl";

		FileUtils.saveBytesToFile(cACert.getEncoded(), cACertFilePath);

		confInfo.setCAFilePath(cACertFilePath);
		confInfo.setCRLFilePath(crlFilePath);
		confInfo.setCRLUrl(crlUrl);

		// 设置失败重试的策略。
		int[] retryPolicy = null;
		if (retryPolicyStr != null && !retryPolicyStr.equals("")) {
			// Same parsing as the file-based overload: a non-numeric entry throws
			// NumberFormatException, and null or empty input leaves the policy null.
			String[] arrayRetryPolicy = retryPolicyStr.split(",");
			retryPolicy = new int[arrayRetryPolicy.length];
			for (int j = 0; j < arrayRetryPolicy.length; j++) {
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}
		confInfo.setRetryPolicy(retryPolicy);

		confInfo.setNotCheckCRL(notCheckCRL);

		CRLContext crlContext = new CRLContext(confInfo);
		crlContexts.put(crlContext.getCaCert().getSubjectDNString(), crlContext);
		log.debug("CVM.addSupportCA，增加CA[" + crlContext.getCaCert().getSubjectDNString() + "]");
	}

	/**
	 * 删除一个CA证书
	 * 
	 * @param caCert
	 *            该CA证书
	 */
	public static void removeSupportCA(X509Certificate caCert) {
		// Removal does nothing when no table was ever created or when no entry has this subject
		// DN.
		if (crlContexts == null)
			return;

		if (crlContexts.containsKey(caCert.getSubjectDNString())) {
			log.debug("(removeSupportCA)删除CA支持[" + caCert.getSubjectDNString() + "]");
			crlContexts.remove(caCert.getSubjectDNString());
		}
	}

	/**
	 * 删除一个CA证书
	 * 
	 * @param caSubjectDNString
	 *            该CA证书的主题名
	 */
	public static void removeSupportCA(String caSubjectDNString) {
		if (crlContexts == null)
			return;

		// The string must equal the stored key exactly, since Hashtable lookups compare strings
		// with equals.
		if (crlContexts.containsKey(caSubjectDNString)) {
			log.debug("(removeSupportCA)删除CA支持[" + caSubjectDNString + "]");
			crlContexts.remove(caSubjectDNString);
		}
	}

	/**
	 * 列出配置文件中的CA上下文对象（CRLContext）的所有项目。
	 * 
	 * @return 该CA证书上下文的内容。
	 */
	public static String listCRLContexts() {
		StringBuffer sb = new StringBuffer();
		// The shared field is read once so that the whole listing comes from one table, even if
		// init swaps the table meanwhile.
		Hashtable contexts = crlContexts;

		if (contexts != null) {
			Enumeration keys = contexts.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				CRLContext cRLContext = (CRLContext) contexts.get(key);

				sb.append("-----BEGIN CRLContext-----\r\n");
				sb.append("SubjectDN=[" + key + "]\r\n");
				sb.append("CaFileName=[" + cRLContext.getCAFilePath() + "]\r\n");
				sb.append("CrlFileName=[" + cRLContext.getCrlFilePath() + "]\r\n");
				sb.append("CRLExist=[" + (cRLContext.getX509CRL() != null) + "]\r\n");
				sb.append("CrlUrl=[" + cRLContext.getCrlUrl() + "]\r\n");
				sb.append("UserCrlUrl=[" + cRLContext.getUserCrlUrl() + "]\r\n");

				int[] retryPolicy = cRLContext.getRetryPolicy();

				// The retry delays are joined with commas, so {30, 15, 60} gives '30,15,60'.
				StringBuffer policyText = new StringBuffer();
				for (int i = 0; i < retryPolicy.length; i++) {
					if (i == 0)
						policyText.append(retryPolicy[i]);
					else
						policyText.append("," + retryPolicy[i]);
				}
				sb.append("RetryPolicy=[" + policyText.toString() + "]\r\n");

				sb.append("NotCheckCRL=[" + cRLContext.isNotCheckCRL() + "]\r\n");
				sb.append("-----END CRLContext-----\r\n");
			}
		} else {
			// A null table covers both "never initialised" and "init failed", because init resets
			// the field to null on any exception.
			sb.append("CVM初始化失败，没有支持的CA。");
		}

		return sb.toString();
	}

	/**
	 * 初始化配置文件中的CA证书以及其对应的CRL。
	 */
	private synchronized static void init() {
		// The method is synchronized so that two loads cannot run at once; the field is assigned
		// only after the factory returns a complete table.
		try {
			// 创建CVM配置工厂
			CVMConfigFactory configFactory = new CVMConfigFactory();
			crlContexts = configFactory.getCRLContextHashtable(configFileName);
			log.debug("CVM初始化成功。");

		} catch (Exception e) {
			// Any failure, including a missing file, leaves no table, and verifyCertificate treats
			// that as a cue to initialise again.
			crlContexts = null;
			log.error(e, e);
		}
	}

	/**
	 * 返回证书验证状态:<br>
	 * 0:有效 1:过期 2:吊销 3:不支持的颁发者 4:签名验证失败（证书不能解析时也是4） 5:无法获取CRL 6:已吊销且已过期 8:特征值验证失败 -1:初始化失败<br>
	 * 
	 * @param userCert
	 *            用户的X509Certificate
	 * @return 证书验证状态
	 */
	public static int verifyCertificate(java.security.cert.X509Certificate userCert) {
		// 只读一次CA上下文，其他线程reconfig时本次验证仍用同一张表
		Hashtable contexts = crlContexts;
		// 如果没有设置使用默认配置文件。
		if (contexts == null) {
			// Without a configured file, the path is derived from the class-path root: '%20' is
			// turned back into spaces and the path is cut before 'classes', so
			// '/opt/app/WEB-INF/classes/' yields '/opt/app/WEB-INF/config.xml'; a root without
			// 'classes' keeps the full path.
			if (configFileName == null) {
				String configPath = CVM.class.getResource("/").getPath();
				configPath = configPath.replaceAll("%20", " ");
				int classesPos = configPath.indexOf("classes");
				String jarPath = (classesPos < 0) ? configPath : configPath.substring(0, classesPos);
				configFileName = jarPath + DEFAULT_CONFIG_FILE_NAME;
				log.info("自动初始化，使用默认配置文件[" + configFileName + "]");
			}
			// The local copy is read again after init, because init replaces the field rather than
			// filling the table the local already held.
			init();
			contexts = crlContexts;

			// 初始化依然失败，有可能是配置文件不存在也可能是出现异常，仅仅打印非常严重的系统错误。
			if (contexts == null) {
				log.error("严重系统错误，CVM初始化失败，请检查配置文件和日志。");
				return CVM_INIT_ERROR;
			}

		}

		X509Certificate cert = null;
		/**
		 * 转换证书
		 */
		try {
			// A certificate that cannot be converted reports ILLEGAL_ISSUER, the same code as a
			// bad signature.
			cert = X509Certificate.getInstance(userCert);

		} catch (Exception e) {
			e.printStackTrace();
			return ILLEGAL_ISSUER;
		}

		CRLContext crlContext = null;

		log.debug("查找支持的CA[" + cert.getIssuerDNString() + "]");

		// The issuer DN string of the user certificate must equal a key, that is, the subject DN
		// string of a supported CA; no chain is built, so only certificates issued directly by a
		// listed CA are found.
		crlContext = (CRLContext) contexts.get(cert.getIssuerDNString());
		if (crlContext == null) {
			log.info("不支持的颁发者=[" + cert.getIssuerDNString() + "]，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
			return UNKNOWN_ISSUER;
		}
		// The signature is checked before the CRL is looked up, so a certificate not signed by
		// this CA is rejected without any CRL work.
		X509Certificate cACert = crlContext.getCaCert();

		// 验证签名
		if (!cert.verify(cACert)) {
			log.info("(" + crlContext.getCaAlias() + ")验证CA签名失败，疑是伪造证书，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
			return ILLEGAL_ISSUER;
		}

		/**
		 * 验证证书是否已经被吊销
		 */
		X509CRL x509CRL = crlContext.getX509CRL(cert.getCRLDistributionPointURL());

		// 无法获取证书吊销列表
		if (x509CRL == null) {
			// A missing CRL fails the check as CRL_UNAVAILABLE rather than letting the certificate
			// through as valid.
			log.error("(" + crlContext.getCaAlias() + ")无法获取CRL，请检查配置文件和网络。");
			return CRL_UNAVAILABLE;
		}

		// Revocation is tested before expiry so that a certificate that is both revoked and out of
		// date gets REVOKED_AND_EXPIRED; a certificate that is only out of date falls through to
		// EXPIRED below.
		if (x509CRL.isRevoked(cert)) {
			// 已吊销时先判断是否过期。
			if (!CertUtils.isOnValidPeriod(cert)) {
				log.info("(" + crlContext.getCaAlias() + ")证书已被吊销而且已过期，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
				return REVOKED_AND_EXPIRED;
			}

			log.info("(" + crlContext.getCaAlias() + ")证书已吊销，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
			return REVOKED;
		}

		/**
		 * 判断证书是否过期
		 */
		if (!cert.isOnValidPeriod()) {
			log.info("(" + crlContext.getCaAlias() + ")证书已过期，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
			return EXPIRED;
		}

		/**
		 * 验证关联应用标示(accountHash)
		 */
		String accountHash = crlContext.getAccountHash();
		// A context without an account hash skips this check; otherwise the certificate's value
		// must equal it, ignoring case, and since this check runs last, a mismatch is reported
		// only for a certificate that passed every other check.
		if (accountHash != null && (!accountHash.equalsIgnoreCase(cert.getAccountHash()))) {
			log.info("AccountHash不匹配，Cert's AccountHash=[" + cert.getAccountHash() + "]，RA's AccountHash=[" + accountHash + "]，Cert's SubjectDN=["
			        + cert.getSubjectDNString() + "]");
			return ACCOUNT_MISMATCH;
		}

		/**
		 * 返回验证证书成功
		 */
		log.debug("(" + crlContext.getCaAlias() + ")证书状态有效，Cert's SubjectDN=[" + cert.getSubjectDNString() + "]");
		return VALID;
	}

	/*-------------------------------------------------------------------------*/
	/////////////////////////// 在线证书验证////////////////////////////////////////
	/*-------------------------------------------------------------------------*/

	/**
	 * 在线证书验证。<br>
	 * 返回证书验证状态:<br>
	 * 0:有效 1:过期 2:吊销 4:签名验证失败 7:未知状态<br>
	 * 
	 * @param userCert
	 *            用户的X509Certificate
	 * @param cACert
	 *            颁发者的证书
	 * @param ocspUrlStr
	 *            ocsp server 的url 地址
	 * @return 证书验证状态
	 * @throws OCSPException
	 *             当OCSP操作发生错误或者返回状态异常时抛出。
	 * @throws IOException
	 *             网络错误或HTTP状态异常
	 * @throws CryptoException
	 *             签名验证过程出错
	 */
	public static int verifyCertificate(java.security.cert.X509Certificate userCert, java.security.cert.X509Certificate cACert, String ocspUrlStr)
	        throws OCSPException, IOException, CryptoException {
		// The Bouncy Castle provider is needed for the "BC" lookups below; Security.addProvider
		// returns -1 and adds nothing when a provider of that name is already installed, so
		// repeated calls create no duplicates.
		Security.addProvider(new BouncyCastleProvider());
		
		// 验证证书签名是否是该CA签发的 
		PublicKey publicKey = cACert.getPublicKey();

		try {
			// InvalidKeyException and SignatureException mean the CA key did not sign this
			// certificate and give ILLEGAL_ISSUER; the other failures are environment problems and
			// are rethrown as CryptoException.
			userCert.verify(publicKey);
		} catch (InvalidKeyException ike) {
			return ILLEGAL_ISSUER;
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (SignatureException e) {
			return ILLEGAL_ISSUER;
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		}

		// 验证证书的有效期限
		if (!CertUtils.isOnValidPeriod(userCert)) {
			// Expiry is checked locally first, so an out-of-date certificate returns EXPIRED
			// without any network request, even if the server would report it revoked.
			return EXPIRED;
		}

		// 从用户证书中获取序列号，生成ocspreq，再取得ocspreq的DER编码
		// 创建证书标识对象
		OCSPReq oCSPReq;
		CertificateID id;
		try {
			// The request identifies the certificate by SHA-1 hashes of the issuer's name and key
			// plus the serial number; the same id is later compared against each entry in the
			// response.
			id = new CertificateID(CertificateID.HASH_SHA1, cACert, userCert.getSerialNumber());

			// 创建在线证书状态协议请求生成器对象
			OCSPReqGenerator oCSPReqGenerator = new OCSPReqGenerator();

			// 添加证书请求
			oCSPReqGenerator.addRequest(id);

			oCSPReq = oCSPReqGenerator.generate();

		} catch (org.bouncycastle.ocsp.OCSPException oe) {
			throw new OCSPException(oe);
		}

		// 取得DER编码
		byte[] oCSPReqBuf = oCSPReq.getEncoded();
		// 向OCSP服务器发送查询请求，并接收返回的状态
		HttpURLConnection httpURLConnection = null;

		try {
			log.debug("ocspUrlStr=" + ocspUrlStr);

			boolean bAuth = RegexUtils.matches(ocspUrlStr, "^http+s?://.*:.*@.*");

			// 初始化用户名、密码和服务器地址。
			String userName = null;
			String password = null;
			String authorization = null;

			// 从URL中解析用户名和密码
			if (bAuth) {
				userName = RegexUtils.exceptMatches(ocspUrlStr, "^http+s?://+|:.*@.*$");
				password = RegexUtils.exceptMatches(ocspUrlStr, "^http+s?://[^:]*:+|@[^@]*$");
				// 去掉用户名和密码。
				ocspUrlStr = RegexUtils.exceptMatches(ocspUrlStr, Pattern.quote(userName + ":" + password + "@"));
				// Credentials are sent both as a preemptive Authorization header and through a
				// default Authenticator for challenges; Authenticator.setDefault is process-wide,
				// so it stays in place for later connections in the JVM.
				authorization = "Basic " + new String(Base64.encode((userName + ":" + password).getBytes()));
				Authenticator.setDefault(new SimpleAuthenticator(userName, password));

				log.debug("userName=" + userName + ", ocspUrlStr=" + ocspUrlStr);
			}

			// 创建ocspurl对象
			URL url = new URL(ocspUrlStr);

			httpURLConnection = (HttpURLConnection) url.openConnection();

			// 设置连接属性
			httpURLConnection.setRequestMethod("POST");
			// The DER-encoded request is posted with the OCSP media types for both request and
			// response.
			httpURLConnection.setRequestProperty("Content-Type", "application/ocsp-request");
			httpURLConnection.setRequestProperty("Accept", "application/ocsp-response");

			if (bAuth) {
				// 支持认证的ocsp server。
				httpURLConnection.setRequestProperty("Authorization", authorization);
			}

			// 设置doOutput为true使用post方式
			httpURLConnection.setDoOutput(true);
			// 得到输出流对象
			OutputStream out = httpURLConnection.getOutputStream();
			// 写数据
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

			dataOut.write(oCSPReqBuf);
			dataOut.flush();
			dataOut.close();
			// 取得http响应状态码
			int responseCode = httpURLConnection.getResponseCode();
			// Integer division accepts any 2xx code: 204/100 = 2 passes, while 302/100 = 3 throws.
			if (responseCode / 100 != 2) {
				throw new IOException("Http status not ok, code=" + responseCode);
			}

			// 从输入流创建在线证书状态协议响应对象
			InputStream in = httpURLConnection.getInputStream();
			OCSPResp ocspResponse = new OCSPResp(in);

			// 如果ocspresponse状态异常则抛出异常
			if (ocspResponse.getStatus() != OCSPResponseStatus.successful) {
				String reason = "";
				switch (ocspResponse.getStatus()) {
					case OCSPResponseStatus.malformedRequest:
						reason = "Illegal confirmation request";
						break;
					case OCSPResponseStatus.internalError:
						reason = "Internal error in issuer";
						break;
					case OCSPResponseStatus.tryLater:
						reason = "Try again later";
						break;
					case OCSPResponseStatus.otherError:
						reason = "(4) not used";
						break;
					case OCSPResponseStatus.sigRequired:
						reason = "Must sign the request";
						break;
					case OCSPResponseStatus.unauthorized:
						reason = "Request unauthorized";
						break;
				}

				// A non-successful response status aborts with an OCSPException that carries the
				// numeric status, so callers can tell, for example, tryLater from unauthorized.
				OCSPException oe = new OCSPException("Response status(" + ocspResponse.getStatus() + ") not zero. The reason is \"" + reason + "\".");
				oe.setOCSPResponseStatus(ocspResponse.getStatus());
				throw oe;
			}

			BasicOCSPResp basicOCSPResp = null;

			// 验证签名
			try {
				// The response must be a basic response, and its signer is the first embedded
				// certificate or, when none is embedded, the CA itself. A signer other than the CA
				// must verify under the CA's public key, and only then is the response signature
				// checked with the signer's key.
				basicOCSPResp = (BasicOCSPResp) ocspResponse.getResponseObject();
				java.security.cert.X509Certificate[] chain = basicOCSPResp.getCerts(OCSP_PROVIDER);
				// 应答者证书须是该CA本身或由该CA签发；应答不带证书时由CA签名
				java.security.cert.X509Certificate responder = (chain == null || chain.length == 0) ? cACert : chain[0];
				if (!responder.equals(cACert)) {
					try {
						responder.verify(cACert.getPublicKey());
					} catch (java.security.GeneralSecurityException e) {
						throw new OCSPException("OCSP responder certificate is not issued by the CA.");
					}
				}
				if (!basicOCSPResp.verify(responder.getPublicKey(), OCSP_PROVIDER)) {
					throw new OCSPException("failed to verify OCSP Signature.");
				}
			} catch (org.bouncycastle.ocsp.OCSPException oe) {
				// Bouncy Castle OCSP and provider errors raised while parsing or checking are
				// wrapped as CryptoException, which is distinct from the OCSPException thrown for
				// a rejected signer or signature.
				throw new CryptoException(oe);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			}

			// 取得单个证书的响应
			SingleResp[] singleResps = basicOCSPResp.getResponses();
			// 只取关于所查证书的那一项，没有则为未知状态
			int k = 0;
			// A response may cover several certificates, so the loop scans for the entry whose
			// certificate ID equals the one requested; when none matches, k ends equal to the
			// length and the status is unknown.
			while (k < singleResps.length && !id.equals(singleResps[k].getCertID()))
				k++;
			if (k == singleResps.length)
				return UNKNOWN_STATUS;

			/**
			 * <pre>
			 * 验证证书状态。
			 * getCertStatus() 为 null 则代表证书正常。
			 * RevokedStatus   代表已吊销，含撤销时间和撤销原因。
			 * UnknownStatus   代表状态未知。
			 * </pre>
			 */

			log.debug("singleResps[k].getThisUpdate()=" + singleResps[k].getThisUpdate().toLocaleString());
			log.debug("singleResps[k].getNextUpdate()="
			        + (singleResps[k].getNextUpdate() == null ? null : singleResps[k].getNextUpdate().toLocaleString()));

			// Successful status
			if (singleResps[k].getCertStatus() == null) {
				return VALID;
			}

			Object o = singleResps[k].getCertStatus();

			// RevokedStatus status
			if (o instanceof RevokedStatus) {
				// 已撤销
				RevokedStatus revokedStatus = (RevokedStatus) o;

				log.debug("revocationTime=" + revokedStatus.getRevocationTime().toLocaleString());
				log.debug("revocationReason=" + (revokedStatus.hasRevocationReason() ? revokedStatus.getRevocationReason() : -1));

				// Revocation time and reason are only logged, and any RevokedStatus yields REVOKED
				// whatever the reason code.
				return REVOKED;
			} else if (o instanceof UnknownStatus) {
				// UnknownStatus status
				UnknownStatus unknownStatus = (UnknownStatus) o;
				// An UnknownStatus, or any other status type, falls through to UNKNOWN_STATUS
				// after the finally block.
				System.out.println("UnknownStatus：" + unknownStatus.toString());
			}

		} finally {
			if (httpURLConnection != null) {
				// The connection is released on every path, including early returns and thrown
				// exceptions.
				httpURLConnection.disconnect();
			}
		}
		// 未知状态
		return UNKNOWN_STATUS;
	}

}
