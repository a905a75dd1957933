package com.welsavex.cvm;

import com.welsavex.cert.X509CRL;
import com.welsavex.util.LdapUtils;
import com.welsavex.util.RegexUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CRLDownloadThread extends Thread {
    private static Log log = LogFactory.getLog("welsavexSE-CVM");
    
    private CRLContext m_CRLContext = null;
    
    public CRLDownloadThread(CRLContext crlContext) {
        m_CRLContext = crlContext;
    }
    
    /**
     * 由CRLContext.getX509CRL()在置为下载中（状态1）之后启动，结束时置为已下载
     */
    @Override
    public void run() {
        String alias = m_CRLContext.getCaAlias();
        // Used only in log messages; downloadCRL applies the same preference of configured URL
        // over the user URL.
        String strCrlUrl = (m_CRLContext.getCrlUrl() != null) ? m_CRLContext.getCrlUrl()
            : m_CRLContext.getUserCrlUrl();
        try {
            m_CRLContext.setDownloading();
            int[] arrRetryPolicy = m_CRLContext.getRetryPolicy();
            int nPos = 0;
            int nLen = arrRetryPolicy.length;
            // With a policy of {5, 30}, nLen is 2 and the loop runs nPos 0..2. That gives three
            // attempts: try, wait 5 s, try, wait 30 s, try, then give up.
            for (; nPos <= nLen; ++nPos) {
                try {
                    log.info("(" + alias + ")" + "一共尝试" + (nLen + 1) + "次，这是第" + (nPos + 1)
                            + "次下载。");
                    //如果已经下载CRL成功了则跳出重试
                    X509CRL crl = downloadCRL();
                    // A null result and an exception both count as a failed attempt and fall
                    // through to the wait.
                    if (crl != null) {
                        log.info("(" + alias + ")" + "下载CRL成功。");
                        m_CRLContext.setX509CRL(crl);
                        m_CRLContext.setDownloaded();
                        return;
                    }
                    
                } catch (Exception e) {
                    log.warn("(" + alias + ")" + "下载CRL时发生异常:[" + e.getMessage() + "]"
                        + strCrlUrl);
                }
                //如果没成功，则按重试策略等待后再次尝试
                if (nPos < nLen) {
                    int nMilliseconds = 0;
                    try {
                        log.info("(" + alias + ")" + arrRetryPolicy[nPos] + "秒后会重新尝试下载。");
                        // The policy values are seconds; for example, 5 becomes 5000 ms.
                        nMilliseconds = arrRetryPolicy[nPos] * 1000;
                        Thread.sleep(nMilliseconds);
                    } catch (Exception e) {
                        log.warn("从" + strCrlUrl + "等待下载CRL时发生异常，等待" + nMilliseconds
                            + "秒。异常:" + e.getMessage());
                    }
                }
            }
        } finally {
            // This also runs on the early return and on exceptions such as a null retry policy, so
            // a later getX509CRL can start a new thread.
            m_CRLContext.setDownloaded();
        }
        //无法下载到有效的CRL
        log.warn("("
            + alias
            + ")经过多次尝试，均没能从“"
            + strCrlUrl
            + "”下载到有效的CRL！");
    }
    
    /**
     * 从URL中下载证书吊销列表
     * 注意：下载到null(即没有下载到)没有错误
     * 
     * @return 下载到的证书吊销列表
     * @throws IOException 
     * @throws CertificateException 
     * @throws CRLException 
     * @throws NoSuchProviderException 
     * @throws NamingException
     */
    private X509CRL downloadCRL() throws IOException, CertificateException, 
                                    CRLException, NoSuchProviderException, NamingException {
        
        X509CRL x509CRL = null;
        String strCrlUrl = null;
        String alias = m_CRLContext.getCaAlias();
        
        if (m_CRLContext.getCrlUrl() != null
            && m_CRLContext.getCrlUrl().startsWith("ldap://")) {
            strCrlUrl = m_CRLContext.getCrlUrl();
            String crlAttrName = "certificateRevocationList;binary";
            //如果URL地址中有『@』修改crl属性的地址
            if (RegexUtils.matches(m_CRLContext.getCrlUrl(), "^ldap://.*/.*@.+")) {
                // exceptMatches is applied first with the prefix pattern to obtain the attribute
                // name, then with '@' plus that name to obtain the URL used for the lookup.
                crlAttrName = RegexUtils.exceptMatches(strCrlUrl, "^ldap://.*/.*@");
                strCrlUrl = RegexUtils.exceptMatches(strCrlUrl, "@"+crlAttrName);
            }
            
            byte[] crlBuf = LdapUtils.getEntryBinaryAttr(strCrlUrl, crlAttrName);
            x509CRL = X509CRL.getInstance(crlBuf);
            
        } else { //support http or other protocols
            strCrlUrl = m_CRLContext.getCrlUrl();
            if (strCrlUrl!=null) {
                log.debug("("+alias + ")从指定的URL下载CRL。");
            } else {
                strCrlUrl = m_CRLContext.getUserCrlUrl();
                log.debug("("+alias + ")从用户证书的URL地址。");
            }
            x509CRL = X509CRL.getInstanceFromURL(strCrlUrl);
        }
        
        // A null result is not an error; run treats it as a failed attempt and retries.
        if (x509CRL == null) {
            return null;
        }
        
        if (!m_CRLContext.isNotCheckCRL() && !m_CRLContext.isCRLIssuedByLegalCA(x509CRL, m_CRLContext.getCaCert())) {
            log.warn("(" + alias + ")从" + strCrlUrl + "下载到的CRL不是由指定的CA所颁发！");
            return null;
        }
        // An expired CRL is rejected too, so only a CRL inside its validity period ever replaces
        // the cached one.
        if (!x509CRL.isOnValidPeriod()) {
            
            log.warn("(" + alias + ")从" + strCrlUrl + "下载到的CRL已过期！ThisUpdate:"+x509CRL.getThisUpdate()+", NextUpdate:"+x509CRL.getNextUpdate());
            
            return null;
        }
        
        log.info("(" + alias + ")从" + strCrlUrl
            + "下载到了有效的CRL文件！");
        //保存到本地
        try {
            // A failed save is only logged; the CRL is still returned and used in memory.
            saveCRLToFile(x509CRL, m_CRLContext.getCrlFilePath());
            log.info("(" + alias + ")" + "成功写入CRL文件！"
                + m_CRLContext.getCrlFilePath());
        } catch (Exception e) {
            log.warn(e, e);
        }
        
        return x509CRL;
    }
    
    /**
     * 将CRL保存到指定的文件
     * 
     * @param x509CRL
     *            指定的CRL对象
     * @param crlFilePath
     *            指定的文件路径及文件名，要写权限
     * @throws IOException
     *             当文件不存在或没有权限写时抛出
     * @throws CRLException
     *             当CRL编码失败时抛出
     * @throws InterruptedException 
     */
    private void saveCRLToFile(X509CRL x509CRL, String crlFilePath) throws IOException, CRLException, 
        InterruptedException{
        byte[] bytesCRL = x509CRL.getEncoded();
        // Opening the stream replaces any existing file at this path. The stream is closed in the
        // finally block even if the write fails.
        FileOutputStream fileOutputStream = new FileOutputStream(crlFilePath);
        try {
            fileOutputStream.write(bytesCRL);
        } finally {
            fileOutputStream.close();
        }
    }
}
