/*
 * Gets time-stamp tokens from an HTTP time-stamp server and checks them afterwards. All settings
 * live in static fields, so every instance shares them. A caller sets the server URL and optional
 * credentials, loads the server's certificates into the shared table, and may switch the digest to
 * MD5. It then hashes data with getHash or getFileHash and passes the digest to addTimeStamp,
 * which returns the encoded token. Verification parses that token, checks its signature against
 * the certificate the token carries, walks that certificate up through the stored table, and
 * compares the token's message imprint with a given digest; other helpers read or compare the
 * token's time.
 */
package com.welsavex.security.tools;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKMessageDigest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import org.bouncycastle.util.encoders.Base64;

public class TimeStampApi {

    // 时间戳服务器地址
    public static String TIMESTAMP_SERVER_URL = "";
    // 时间戳服务器连接时使用的用户名和密码（如果有）
    public static String TIMESTAMP_SERVER_USER = "";
    /**
     * These are either both non-blank or both empty, because setTimeStampServerUrl stores them
     * only as a pair; the request methods add Basic authentication only when both are non-empty.
     */
    public static String TIMESTAMP_SERVER_PASSWORD = "";
    // 时间戳算法：md5和sha1
    public static String TIMESTAMP_ALG = "sha1";
    // 用于保存验证时间戳的证书链，包括时间戳证书本身
    @SuppressWarnings("unchecked")
    public static Hashtable TIMESTAMP_CERTCHAIN = null;

    /*
     * 初始化：注册BouncyCastle提供者，证书链表还没有时新建（各实例共用，已设置的证书保留）
     */
    public TimeStampApi() {
        // Registering the provider makes the "BC" name used by CertificateFactory,
        // getCertificatesAndCRLs and validate resolvable; building several instances is harmless
        // since addProvider leaves an installed provider in place and just returns -1.
        Security.addProvider(new BouncyCastleProvider());
        if (TIMESTAMP_CERTCHAIN == null)
            TIMESTAMP_CERTCHAIN = new Hashtable();
    }

    /*
     * 设置时间戳服务器的参数如下：
     * url，时间戳服务器的地址；user，用户名；password，密码
     * 如果您的时间戳服务器不需要用户名和密码才能访问时间戳
     * 服务，则user与password参数为空字符串或者为null，不需
     * 要设置；如果您的时间戳服务医需要用户名和密码，则务必
     * 正确设置user与password参数，否则时间戳服务器不可用。
     */
    public void setTimeStampServerUrl(String url, String user, String password) throws IllegalArgumentException {
        // A null, empty or whitespace-only URL is rejected before any field changes, so the
        // earlier server settings stay in effect.
        if (url == null || url.trim().length() <= 0) {
            throw new IllegalArgumentException("URL地址为空值");
        }
        TIMESTAMP_SERVER_URL = url.trim();
        // Credentials are kept only as a pair: a non-blank user with a blank password clears both
        // fields, so later requests go out without an Authorization header.
        if ((user != null && user.trim().length() > 0) && (password != null && password.trim().length() > 0)) {
            TIMESTAMP_SERVER_USER = user.trim();
            TIMESTAMP_SERVER_PASSWORD = password.trim();
        } else {
            TIMESTAMP_SERVER_USER = "";
            TIMESTAMP_SERVER_PASSWORD = "";
        }
    }

    /*
     * 设置时间戳证书，
     * b64Cert，是经过的base64编码的时间戳证书，可以是连在一起的多个证书（证书链），每个都保存
     * 不能解析时抛出IllegalArgumentException
     */
    public void setTimeStampB64Cert(String b64Cert) throws IllegalArgumentException {
        // 时间戳证书，即时间戳服务器签名用的证书
        X509Certificate x509cert = null;
        try {
            // 初始化
            byte[] cert_bytes = Base64.decode(b64Cert);
            // The decoded bytes may hold several DER certificates back to back; each
            // generateCertificate call consumes exactly one of them from the stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(cert_bytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            // The loop runs until the stream is used up, so a chain of two certificates is stored
            // as two table entries; if a later one fails to parse, those already stored stay in
            // the table.
            while (bais.available() > 0) {
                x509cert = (X509Certificate) cf.generateCertificate(bais);
                setTimeStampX509Cert(x509cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every decoding or parsing failure is turned into IllegalArgumentException, so
            // callers handle one exception type.
            throw new IllegalArgumentException("时间戳证书不能解析：" + e.getMessage());
        }
    }

    /*
     * 设置时间戳证书，
     * x509cert，是经过的X.509格式的时间戳证书
     */
    @SuppressWarnings("unchecked")
    public void setTimeStampX509Cert(X509Certificate x509cert) {
        // 将证书保存
        if (x509cert != null)
            TIMESTAMP_CERTCHAIN.put(x509cert.getSubjectDN().getName(), x509cert);
    }

    /*
     * 设置时间戳算法，
     * alg，可以是md5和sha1
     */
    public void setTimeStampAlg(String alg) {
        // Null or blank input leaves the current algorithm unchanged; "MD5" in any case is stored
        // as given, because later checks compare ignoring case; any other value, e.g. "sha256",
        // falls back to "sha1".
        if (alg != null && alg.length() > 0 && alg.trim().length() > 0) {
            if (alg.compareToIgnoreCase("md5") == 0) {
                TIMESTAMP_ALG = alg;
            } else {
                TIMESTAMP_ALG = "sha1";
            }
        }
    }

    /*
     * 发送数据摘要内容到时间戳服务器，并返回时间戳, 在调用此函数之前，务必调用setTimeStampServerUrl设置时间戳的访问地址，
     * 并调用setTimeStampB64Cert或者setTimeStampX509Cert的方法来设置时间戳的证书内容，
     * 以便于后面验证使用。
     * 算法默认使用的是SHA1，如果您想使用MD5，请调用setTimeStampAlg设置算法。
     * data，byte[]类型的数据摘要
     */
    public byte[] addTimeStamp(byte[] data) throws Exception {
        TimeStampRequest request = null;
        byte[] tsaToken = null;
        HttpClient http_client = null;
        PostMethod post = null;

        try {
            // With no URL configured, no request is built and null is returned instead of
            // throwing.
            if (TIMESTAMP_SERVER_URL == null || TIMESTAMP_SERVER_URL.length() <= 0) {
                return null;
            }

            // 产生时间戳请求
            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            // Asking for the server certificate makes the server embed it in the token, which
            // doVerifyTimeStampSignature later finds by serial number.
            reqGen.setCertReq(true);
            // The nonce is always 255; resp.validate below compares the response with this
            // request, including that nonce.
            if (TIMESTAMP_ALG.compareToIgnoreCase("md5") == 0) {
                // 算法使用的是MD5
                request = reqGen.generate(TSPAlgorithms.MD5, data, BigInteger.valueOf(255));
            } else {
                // 算法使用的是SHA1
                request = reqGen.generate(TSPAlgorithms.SHA1, data, BigInteger.valueOf(255));
            }
            // The DER encoding of the request is the POST body; its length is given so the entity
            // has a known content length.
            byte[] enc_req = request.getEncoded();

            ByteArrayInputStream bais = new ByteArrayInputStream(enc_req);
            post = new PostMethod(TIMESTAMP_SERVER_URL);

            if (post == null)
                return null;

            post.setRequestEntity(new InputStreamRequestEntity(bais, enc_req.length));
            post.setRequestHeader("Content-type", "application/timestamp-query");
            // Basic authentication is built as "Basic " plus Base64 of "user:password", encoded
            // with the platform default charset.
            if (TIMESTAMP_SERVER_USER != null && TIMESTAMP_SERVER_USER.length() > 0) {
                if (TIMESTAMP_SERVER_PASSWORD != null && TIMESTAMP_SERVER_PASSWORD.length() > 0) {
                    // 加入认证信息（只支持basic）
                    post.addRequestHeader("Authorization",
                            new StringBuffer("Basic ")
                                    .append(new String(Base64
                                            .encode(new StringBuffer(TIMESTAMP_SERVER_USER)
                                                    .append(":").append(TIMESTAMP_SERVER_PASSWORD).toString()
                                                    .getBytes())))
                                    .toString());
                }
            }

            // 实际发送（连接释放时即关闭）
            http_client = new HttpClient(new SimpleHttpConnectionManager(true));
            http_client.executeMethod(post);
            InputStream in = post.getResponseBodyAsStream();

            // 返回的时间戳响应结构
            TimeStampResponse resp = new TimeStampResponse(in);
            if (resp == null)
                return null;
            // validate checks the response against the request that was sent and throws when they
            // do not match; the exception reaches the catch below and is passed on to the caller.
            resp.validate(request);
            TimeStampToken tsToken = resp.getTimeStampToken();

            // 时间戳内容
            tsaToken = tsToken.getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown so callers see the failure, while finally still releases
            // the connection.
            throw e;
        } finally {
            // Releasing through SimpleHttpConnectionManager(true) closes the connection, so
            // nothing is kept open between calls.
            if (post != null)
                post.releaseConnection();
        }

        // These bytes are the CMS SignedData that verifyTimeStamp, verifyTimeStampTimeByTime and
        // getTimeFromTimeStamp parse back.
        return tsaToken;
    }

    /*
     * 验证时间戳内容
     * tsaContent，时间戳内容 hashData，签名的摘要
     */
    public boolean verifyTimeStamp(byte[] tsaContent, byte[] hashData) {
        try {
            // tsaContent is expected to be the encoded token returned by addTimeStamp; any parse
            // error falls into the catch and yields false.
            CMSSignedData csd = new CMSSignedData(tsaContent);
            TimeStampToken tsToken = new TimeStampToken(csd);
            // 验证时间戳中的签名
            if (!doVerifyTimeStampSignature(tsToken))
                return false;
            // 验证时间戳中的原始数据
            // 获得时间戳中的原始数据
            int tsHashDataLen = tsToken.getTimeStampInfo().getMessageImprintDigest().length;
            byte[] tsHashData = tsToken.getTimeStampInfo().getMessageImprintDigest();
            // Only the imprint bytes are compared, not the hash algorithm; a 16-byte MD5 digest
            // checked against a 20-byte SHA-1 imprint fails here on length.
            if (hashData.length != tsHashDataLen)
                return false;
            for (int i = 0; i < tsHashDataLen; i++) {
                if (tsHashData[i] != hashData[i])
                    return false;
            }
            // 验证通过
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * 验证签名证书链，在调用此方法之前，必须先创建实例，并确定具有时间戳证书
     * cert，用于验证时间戳内容的签名证书
     */
    @SuppressWarnings("unchecked")
    public boolean doVerifyTimeStampCertChain(X509Certificate cert) {
        // 没有设置任何可信的证书时不能通过
        if (TIMESTAMP_CERTCHAIN == null || TIMESTAMP_CERTCHAIN.size() == 0)
            return false;
        // 验证证书链
        try {
            // Walk example: the table holds the server certificate and a self-signed CA. In pass 1
            // the CA is found by the leaf's issuer DN and verifies the leaf. In pass 2 the CA's
            // issuer is itself, so it verifies its own signature, and the method returns true.
            String issuerdn = cert.getIssuerDN().getName();
            X509Certificate issuerCert;
            // The walk runs once per stored certificate, and each pass needs the current issuer to
            // be present in the table, which is keyed by subject DN.
            for (int i = 0; i < TIMESTAMP_CERTCHAIN.size(); i++) {
                issuerCert = (X509Certificate) TIMESTAMP_CERTCHAIN.get(issuerdn);
                if (issuerCert == null)
                    return false;
                // verify throws when the signature does not match the issuer's key; the catch
                // turns that into false.
                cert.verify(issuerCert.getPublicKey());
                issuerdn = issuerCert.getIssuerDN().getName();
                cert = issuerCert;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * 验证时间戳中的签名数据, 在调用此方法之前，必须先创建实例，并确定具有时间戳证书
     * tsToken，TimeStampToken实例
     */
    public boolean doVerifyTimeStampSignature(TimeStampToken tsToken) {
        // 验证签名
        try {
            // 首先，找到验证这个证书所需要的所有证书（包括证书在内）
            SignerId signer_id = tsToken.getSID();
            // The signer id's serial number selects the signing certificate from the certificates
            // embedded in the token.
            BigInteger cert_serial_number = signer_id.getSerialNumber();
            CertStore cs = tsToken.getCertificatesAndCRLs("Collection", "BC");
            Collection certs = cs.getCertificates(null);
            Iterator iter = certs.iterator();
            X509Certificate certificate = null;
            while (iter.hasNext()) {
                X509Certificate cert = (X509Certificate) iter.next();
                // When the signer id has no serial number, the first embedded certificate is used;
                // otherwise the loop stops at the first certificate whose serial matches.
                if (cert_serial_number == null) {
                    if (certificate == null) {
                        certificate = cert;
                    }
                } else {
                    if (cert.getSerialNumber().equals(cert_serial_number)) {
                        certificate = cert;
                        break;
                    }
                }
            }
            // 验证首先生成的证书
            tsToken.validate(certificate, "BC");
            // 验证证书链
            if (!doVerifyTimeStampCertChain(certificate))
                return false;
            CMSSignedData csd = tsToken.toCMSSignedData();
            // Only the first signer of the SignedData is checked.
            SignerInformation si = (SignerInformation) csd.getSignerInfos().getSigners().iterator().next();
            // 验证签名
            if (!si.verify(certificate, (String) null))
                return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * 功能：生成字符串的摘要
     * strData，输入的字符串
     */
    public static byte[] getHash(String strData) {
        byte hash[] = null;
        try {
            // The digest follows TIMESTAMP_ALG so it matches the algorithm that addTimeStamp
            // declares; set the algorithm before hashing. The string is encoded with the platform
            // default charset.
            Security.addProvider(new BouncyCastleProvider());

            if (TIMESTAMP_ALG.compareToIgnoreCase("md5") == 0) {
                // 算法使用的是MD5
                JDKMessageDigest.MD5 digest = new JDKMessageDigest.MD5();
                digest.engineReset();
                // digest(byte[]) feeds the bytes and finishes in one call.
                hash = digest.digest(strData.getBytes());
            } else {
                // 算法使用的是SHA1
                JDKMessageDigest.SHA1 digest = new JDKMessageDigest.SHA1();
                digest.engineReset();
                hash = digest.digest(strData.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            hash = null;
        }
        return hash;
    }

    /*
     * 功能：生成文件的摘要
     * inFile，输入的文件名
     */
    public static byte[] getFileHash(String inFile) {
        byte hash[] = null;
        InputStream in = null;
        try {
            in = new FileInputStream(inFile);
            Security.addProvider(new BouncyCastleProvider());

            if (TIMESTAMP_ALG.compareToIgnoreCase("md5") == 0) {
                // 算法使用的是MD5
                JDKMessageDigest.MD5 digest = new JDKMessageDigest.MD5();
                digest.engineReset();
                // The file is read in 10 KiB chunks, so its size does not limit memory use.
                byte[] buffer = new byte[10240]; // 10 KiB
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                // digest() finishes the hash once the last chunk has been read.
                hash = digest.digest();
            } else {
                // 算法使用的是SHA1
                JDKMessageDigest.SHA1 digest = new JDKMessageDigest.SHA1();
                byte[] buffer = new byte[10240]; // 10 KiB
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                hash = digest.digest();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file, makes the method return null instead of
            // throwing.
            hash = null;
        } finally {
            if (in != null) {
                try {
                    // Closing happens in finally so the file handle is freed on both the success
                    // and the failure path.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return hash;
    }

    // 私有函数，验证时间戳里面的日期信息，sysTime是项目结束时间
    private static boolean doVerifyDate(TimeStampTokenInfo tsInfo, String sysTime) {
        boolean isOK = false;
        try {
            SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Both the token time and sysTime are read as GMT, so sysTime must be given in GMT in
            // the form "yyyy-MM-dd HH:mm:ss".
            dateFm.setTimeZone(TimeZone.getTimeZone("GMT"));
            String tsStrTime = dateFm.format(tsInfo.getGenTime());

            // Formatting and re-parsing drops the milliseconds, so the comparison works at second
            // precision: a token made at 10:00:00.500 with a closing time of "10:00:00" on the
            // same day counts as equal.
            Date tsD = dateFm.parse(tsStrTime);
            Date d = dateFm.parse(sysTime);

            // 时间戳的时间不能晚于项目结束时间，否则是不合法的
            if (d.getTime() < tsD.getTime()) {
                isOK = false;
            } else {
                isOK = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A closing time that cannot be parsed gives false.
            isOK = false;
        }
        return isOK;
    }

    /*
     * 功能：获取时间戳里面的时间信息，并和项目关闭时间进行比较
     * tsaContent，时间戳内容 projectCloseTime，项目结束时间
     */
    public static boolean verifyTimeStampTimeByTime(byte[] tsaContent, String projectCloseTime) {
        boolean isOK = false;
        try {
            CMSSignedData csd = new CMSSignedData(tsaContent);
            TimeStampToken tsToken = new TimeStampToken(csd);

            // Only the time is checked here; the signature is not verified, so callers wanting
            // both also need verifyTimeStamp.
            if (doVerifyDate(tsToken.getTimeStampInfo(), projectCloseTime)) {
                isOK = true;
            } else {
                isOK = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }

    /*
     * 功能：直接从时间戳服务器取时间信息
     */
    public String getTSSystemTime() {
        String systemTime = null;
        HttpClient http_client = null;
        PostMethod post = null;

        try {
            post = new PostMethod(TIMESTAMP_SERVER_URL);

            if (post == null)
                return null;

            // The body is the literal bytes "time" sent with a dedicated content type, and the
            // response body is returned unparsed as the server's time string.
            byte[] enc_req = "time".getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(enc_req);
            post.setRequestEntity(new InputStreamRequestEntity(bais, enc_req.length));
            post.setRequestHeader("Content-type", "application/timestamp-getsystemtime");
            if (TIMESTAMP_SERVER_USER != null && TIMESTAMP_SERVER_USER.length() > 0) {
                if (TIMESTAMP_SERVER_PASSWORD != null && TIMESTAMP_SERVER_PASSWORD.length() > 0) {
                    // 加入认证信息（只支持basic）
                    post.addRequestHeader("Authorization",
                            new StringBuffer("Basic ")
                                    .append(new String(Base64
                                            .encode(new StringBuffer(TIMESTAMP_SERVER_USER)
                                                    .append(":").append(TIMESTAMP_SERVER_PASSWORD).toString()
                                                    .getBytes())))
                                    .toString());
                }
            }

            // 实际发送（连接释放时即关闭）
            http_client = new HttpClient(new SimpleHttpConnectionManager(true));
            http_client.executeMethod(post);

            systemTime = post.getResponseBodyAsString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any connection or HTTP failure gives null.
            systemTime = null;
        } finally {
            if (post != null)
                post.releaseConnection();
        }

        return systemTime;
    }

    /*
     * 功能：从时间戳里面取时间信息
     * tsaContent，时间戳内容 flag，时区 GMT-"格林威治时间"，其他为本地时区
     */
    public String getTimeFromTimeStamp(byte[] tsaContent, String flag) {
        String tsStrTime = null;
        try {
            CMSSignedData csd = new CMSSignedData(tsaContent);
            TimeStampToken tsToken = new TimeStampToken(csd);
            SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // With a null flag the time is formatted in the JVM default time zone.
            if (flag == null) {
                tsStrTime = dateFm.format(tsToken.getTimeStampInfo().getGenTime());
            } else {
                // Only "GMT", in any case, switches the zone; any other flag value also formats in
                // the default zone.
                if (flag.compareToIgnoreCase("GMT") == 0) {
                    dateFm.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
                tsStrTime = dateFm.format(tsToken.getTimeStampInfo().getGenTime());
            }
        } catch (Exception e) {
            // Unlike the other methods, parse failures are not printed and simply give null.
            tsStrTime = null;
        }

        return tsStrTime;
    }
}
