package com.welsavex.cryptorole;

/**
 * 不支持的方法异常：
 * 调用了实现类中尚未重载的方法时产生的异常。
 */
public class NotSupportException extends Exception {

	/**
	 * Serial version of this exception type; it changes only if the serialized form does.
	 */
	private static final long serialVersionUID = -2086460337853414206L;

	/**
	 * The base Recipient and Sender throw this from methods the Bouncy Castle classes leave alone,
	 * for example decryptMessageEx and getTimeStamp.
	 */
	public NotSupportException(String message) {
		super(message);
	}

}

// End of NotSupportException.java
