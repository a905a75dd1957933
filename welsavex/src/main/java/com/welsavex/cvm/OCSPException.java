/*
 * Checked exception that carries an integer OCSP response status along with the usual message and
 * cause; the status is only set through setOCSPResponseStatus and stays 0 otherwise.
 */
package com.welsavex.cvm;

public class OCSPException extends Exception
{
	private static final long serialVersionUID = 3169511954532059756L;
	private int oCSPResponseStatus;

	public int getOCSPResponseStatus()
	{
		return oCSPResponseStatus;
	}

	public void setOCSPResponseStatus(int responseStatus)
	{
		oCSPResponseStatus = responseStatus;
	}

	public OCSPException()
	{
		super();
	}

	public OCSPException(String message)
	{
		super(message);
	}

	public OCSPException(Throwable cause)
	{
		super(cause);
	}

	public OCSPException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
