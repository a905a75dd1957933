/*
 * Holds one CA certificate and its current CRL. At construction it loads the CRL from a local file
 * and drops it if its signature does not verify against the CA key, unless checking is disabled.
 * getX509CRL returns the cached CRL under the read side of m_semaphore. When that CRL is null or
 * outside its validity period and a URL is known, it starts a single CRLDownloadThread, using
 * m_status to mark a download in progress. The thread hands a result back through setX509CRL,
 * which takes the write side of the semaphore and resets m_status to 0.
 */
package com.welsavex.cvm;

import com.welsavex.cert.Names;
import com.welsavex.cert.X509CRL;
import com.welsavex.cert.X509Certificate;
import com.welsavex.util.Semaphore;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 封装一个CRL信息的数据结构
 * 加载失败则为null
 * 下载不成功，crl内容也为null
 * 
 */
public class CRLContext {
    
    private static Log log = LogFactory.getLog("WELSAVEX-CVM");
    
    /**
     * CRL对应的CA证书的别名
     */
    private String      m_CaAlias;
    
    private X509CRL     m_X509CRL       = null;
    
    private X509Certificate m_CaCert    = null;
    
    /**
     * CA证书的本地文件路径
     */
    private String      m_CAFilePath    = null;
    
    private String      m_CrlUrl        = null;
    private String      m_UserCrlUrl    = null;
    
    private String      m_CrlFilePath   = null;
    /**
     * 下载失败之后的重试延迟策略
     */
    private int[]       m_RetryPolicy   = null;
    
    /**
     * 为true时不检查CRL是否由指定的CA颁发
     */
    private boolean     m_isNotCheckCRL = false;
    
    private String      m_AccountHash = null;
    
    /**
     * 构造方法，如果CRL不存在，m_X509CRL为null，则对象仍然创建成功，不会抛出异常
     * 但CRLContext如果存在，则CACert必须存在，否则抛出异常导致对象无法创建
     * 
     * @param crlConfInfo
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public CRLContext(CRLContextConfInfo crlConfInfo) throws IOException,
        CertificateException, NoSuchProviderException {
        
        // Any failure reading the CA certificate propagates, so the object is not created; CRL
        // loading below is allowed to fail.
        m_CaCert = X509Certificate.getInstanceFromFile(crlConfInfo.getCAFilePath());
        m_CAFilePath = crlConfInfo.getCAFilePath();
        
        m_CrlFilePath = crlConfInfo.getCRLFilePath();
        m_CrlUrl = crlConfInfo.getCRLUrl();
        m_RetryPolicy = crlConfInfo.getRetryPolicy();
        
        Names subjectNames = m_CaCert.getSubjectNames();
        // The alias is the subject CN if present; otherwise it is the first value under whichever
        // key the subject names' keys() enumeration returns first.
        m_CaAlias = (subjectNames.getItem("CN") != null) ? subjectNames.getItem("CN")
            : (String) subjectNames.getItems((String) subjectNames.keys().nextElement())
                .elementAt(0);
        
        m_isNotCheckCRL = crlConfInfo.isNotCheckCRL();
        
        m_AccountHash = crlConfInfo.getAccountHash();
        
        try {
            // A missing or unparsable file throws into the catch below and leaves m_X509CRL null.
            m_X509CRL = X509CRL.getInstanceFromFile(m_CrlFilePath);
            //如果配置为检查CRL且CRL不是由指定CA颁发的，则丢弃
            if (!m_isNotCheckCRL && !isCRLIssuedByLegalCA(m_X509CRL, m_CaCert)) {
                log.warn("(" + m_CaAlias + ")下载到的CRL不是由指定CA颁发的。");
                m_X509CRL = null;
            }
            log.info("加载CRL成功(" + m_CaAlias + "),(CrlFilePath:" + m_CrlFilePath + ")。");
        } catch (Exception e) {
            //读取CRL文件错误不应该引起对象构建失败
            log.warn("(" + m_CaAlias + ")" + "读取CRL文件错误：[" + e.getMessage() + "]" + m_CrlFilePath);
        }
        
        // Because m_X509CRL is null or possibly expired here, this call starts the first
        // background download whenever the local file gave no usable CRL and a configured URL
        // exists.
        getX509CRL(); //加载数据之后，相当于已经启动第一次后台下载线程
        
    }
    
    /**
     * 检查传入的crl是否是该CRLContext指定的CA颁发的
     * @param crl 传入的CRL
     * @return true表示该CRL是CRLContext描述的CA颁发的
     *          否则，就不是
     */
    public boolean isCRLIssuedByLegalCA(X509CRL crl, X509Certificate caCert) {
        try {
            // verify throws on a signature mismatch. Any exception, including a null CRL, is
            // reported as not issued by this CA.
            crl.verify(caCert.getPublicKey());
            return true;
        }
        catch (Exception e) {
            log.debug(e.getMessage());
            return false;
        }
    }
    
    public X509Certificate getCaCert() {
        return m_CaCert;
    }
    
    public X509CRL getX509CRL(String userCrlUrl) {
        // The user URL is stored before the check so the download thread can fall back to it when
        // no URL is configured. It stays set for later calls.
        m_UserCrlUrl = userCrlUrl;
        return getX509CRL();
    }
    
    private Semaphore m_semaphore = new Semaphore();
    /**
     * Set to 1 by the getter before starting a thread, and back to 0 by setX509CRL and by the
     * thread when it ends.
     */
    private int       m_status    = 0; //表示当前CRL的状态：0为已下载，1为下载中
    
    /**
     * 获取当前的CRL，若CRL不存在或已过期则启动后台下载线程
     * 
     * @return 返回m_X509CRL，该值可能为null
     */
    public X509CRL getX509CRL() {
        try {
            m_semaphore.waitReadSemaphore();
            // The value returned may be the old CRL or null while a download runs. Callers do not
            // wait for the thread.
            if (m_X509CRL == null || !m_X509CRL.isOnValidPeriod()) {
                //如果CRL下载的URL都为空，则无法下载
                if (m_CrlUrl == null && m_UserCrlUrl == null) {
                    log.error("(" + m_CaAlias + ")"
                        + "无法从配置文件或用户证书中取得CRL下载地址。");
                }
                else if (m_status == 0) {
                    //如果已经有线程在启动下载则退出并返回m_X509CRL
                    //否则置为下载中并启动下载线程，判断与置状态在同一个锁内，只启动一个
                    synchronized (this) {
                        // Checked again inside the monitor so that two readers seeing status 0
                        // concurrently start only one thread.
                        if (m_status == 0) {
                            setDownloading();
                            CRLDownloadThread downloadThread = new CRLDownloadThread(this);
                            downloadThread.start();
                        }
                    }
                }
                else {
                    log.info("(" + m_CaAlias + ")" + "已经启动了下载线程，退出……");                    
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            m_semaphore.releaseReadSemaphore();
        }
        // Read after the read semaphore is released, so the returned CRL may be one just stored by
        // setX509CRL.
        return m_X509CRL;
    }
    
    public void setX509CRL(X509CRL x509CRL) {
        try {
            m_semaphore.lock();
            // Runs under lock() rather than the read semaphore used by getX509CRL. The reference
            // is replaced even when the argument is null.
            m_X509CRL = x509CRL;
            m_status = 0; // 一旦写这些数据则认为下载完成
        } catch (InterruptedException e) {
        } finally {
            m_semaphore.unlock();
        }
    }
    
    public int[] getRetryPolicy() {
        return m_RetryPolicy;
    }
    
    public int getStatus() {
        return m_status;
    }
    
    public void setDownloaded() {
        m_status = 0;
    }
    
    public void setDownloading() {
        m_status = 1;
    }
    
    public String getCrlUrl() {
        return m_CrlUrl;
    }
    
    public void setCrlUrl(String crlUrl) {
        this.m_CrlUrl = crlUrl;
    }
    
    public String getUserCrlUrl() {
        return m_UserCrlUrl;
    }
    
    public String getCrlFilePath() {
        return m_CrlFilePath;
    }
    
    public String getCaAlias() {
        return m_CaAlias;
    }
    
    public boolean isNotCheckCRL() {
        return m_isNotCheckCRL;
    }
    
    public String getCAFilePath() {
        return m_CAFilePath;
    }
    
    public String getAccountHash() {
        return m_AccountHash;
    }
}
