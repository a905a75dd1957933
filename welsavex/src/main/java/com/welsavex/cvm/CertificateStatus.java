package com.welsavex.cvm;

/**
 * 证书状态接口
 * 用于标识验证证书的状态
 */
public interface CertificateStatus
{
	/**
	 * Plain int codes: -1 means the CVM never started, 0 means valid, each positive value names
	 * one failure.
	 */
	public int CVM_INIT_ERROR = -1; /**< 验证证书有效性过程中，初始化未完成或CVM未运行(未启动成功) */
	public int VALID = 0; /**< 证书有效 */
	public int EXPIRED = 1; /**< 证书过期 */
	public int REVOKED = 2; /**< 证书被吊销 */
	public int UNKNOWN_ISSUER = 3; /**< 证书颁发者非法(因为找不到合法的吊销列表) */
	public int ILLEGAL_ISSUER = 4; /**< 不允许的颁发者 */
	public int CRL_UNAVAILABLE = 5; /**< 证书吊销列表不可用*/
	public int REVOKED_AND_EXPIRED = 6; /**< 证书过期并且被吊销 */
	public int UNKNOWN_STATUS = 7; /**< CRL不含该证书列项，且不处于发证过程中，未知状态 */
	public int ACCOUNT_MISMATCH=8; /**< 证书账号信息不匹配 */
}
