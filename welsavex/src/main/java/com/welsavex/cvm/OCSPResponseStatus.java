package com.welsavex.cvm;

public interface OCSPResponseStatus
{
	/**
	 * Plain int codes 0 to 6; only 0 means successful.
	 */
	public int successful = 0; /* Response has valid confirmations */
	public int malformedRequest = 1; /* Illegal confirmation request */
	public int internalError = 2; /* Internal error */
	public int tryLater = 3; /* Try again later */
	public int otherError = 4;
	public int sigRequired = 5; /* Must sign the request */
	public int unauthorized = 6; /* Request unauthorized */
}
