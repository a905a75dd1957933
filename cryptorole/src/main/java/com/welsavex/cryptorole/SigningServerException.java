/*
 * Checked exception for signing-server failures, offering the four standard message and cause
 * constructors of Exception.
 */
package com.welsavex.cryptorole;

public class SigningServerException extends Exception{
 
	private static final long serialVersionUID = -4883315469412688241L;

	public SigningServerException() {
		super();
	}

	public SigningServerException(String message) {
		super(message);
	}

	public SigningServerException(Throwable cause) {
		super(cause);
	}

	public SigningServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
