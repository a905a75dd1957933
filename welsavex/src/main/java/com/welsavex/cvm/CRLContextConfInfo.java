/*
 * Holds one CA's CRL settings. CVMConfigFactory fills one for each CRLContext element, with
 * relative paths already resolved and a missing CRL path already derived, and passes it to the
 * CRLContext constructor. Only the retry policy is normalised when set; every other setter stores
 * its argument as given, null included.
 */
package com.welsavex.cvm;

/**
 * 一个支持的CA的配置信息：CA证书文件、CRL文件、CRL下载地址、下载重试策略、
 * 是否不检查CRL颁发者、关联应用标示(accountHash)。由 CVM.addSupportCA 和
 * CVMConfigFactory 设置，CRLContext 读取。
 */
public class CRLContextConfInfo {

	private String m_CAFilePath = null;

	private String m_CRLFilePath = null;

	private String m_CRLUrl = null;

	/**
	 * 下载失败后依次等待的秒数；未设置时为空数组（只下载一次）
	 */
	private int[] m_RetryPolicy = new int[0];

	/**
	 * True only when the element's text is true in any letter case, as CVMConfigFactory reads it;
	 * it then skips the check that the CRL was issued by this CA.
	 */
	private boolean m_isNotCheckCRL = false;

	private String m_AccountHash = null;

	public String getCAFilePath() {
		return m_CAFilePath;
	}

	public void setCAFilePath(String cAFilePath) {
		m_CAFilePath = cAFilePath;
	}

	public String getCRLFilePath() {
		return m_CRLFilePath;
	}

	public void setCRLFilePath(String cRLFilePath) {
		m_CRLFilePath = cRLFilePath;
	}

	public String getCRLUrl() {
		return m_CRLUrl;
	}

	public void setCRLUrl(String cRLUrl) {
		m_CRLUrl = cRLUrl;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this configuration; it is
	 * never null.
	 */
	public int[] getRetryPolicy() {
		return m_RetryPolicy;
	}

	/**
	 * @param retryPolicy
	 *            下载失败后依次等待的秒数，null 视为空数组
	 */
	public void setRetryPolicy(int[] retryPolicy) {
		m_RetryPolicy = (retryPolicy == null) ? new int[0] : retryPolicy;
	}

	public boolean isNotCheckCRL() {
		return m_isNotCheckCRL;
	}

	public void setNotCheckCRL(boolean notCheckCRL) {
		m_isNotCheckCRL = notCheckCRL;
	}

	public String getAccountHash() {
		return m_AccountHash;
	}

	public void setAccountHash(String accountHash) {
		m_AccountHash = accountHash;
	}
}
