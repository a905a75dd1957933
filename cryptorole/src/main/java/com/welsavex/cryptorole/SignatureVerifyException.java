/*
 * Checked exception raised when a digital signature fails verification; beyond the usual message
 * and cause constructors, it can carry the signer's certificate through setSigner and getSigner.
 */
package com.welsavex.cryptorole;

import java.security.cert.X509Certificate;

/**
 * 数字签名验证异常：
 * 在验证数字签名时产生的异常。
 */
public class SignatureVerifyException extends Exception {

	private static final long serialVersionUID = 7809102510091557334L;
	/**
	 * Stays null until setSigner is called, because no constructor sets it.
	 */
	private X509Certificate signer;

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public SignatureVerifyException() {
		super();
	}

	public SignatureVerifyException(String message) {
		super(message);
	}

	public SignatureVerifyException(Throwable cause) {
		super(cause);
	}

	public SignatureVerifyException(String message, Throwable cause) {
		super(message, cause);
	}

}

// End of SignatureVerifyException.java
