package com.welsavex.cryptorole;

/**
 * 加解密异常：
 * 读取证书与私钥、签名、加密、解密时产生的异常。
 */
public class CryptoException extends Exception {

	/**
	 * Serial version of this exception type; it changes only if the serialized form does.
	 */
	private static final long serialVersionUID = 3318645590219360727L;

	public CryptoException(String message) {
		super(message);
	}

	/**
	 * Every checked failure from keystore, signature, CMS and cipher calls in this package is
	 * wrapped through this constructor, with the original as cause.
	 */
	public CryptoException(Throwable cause) {
		super(cause);
	}

}

// End of CryptoException.java
