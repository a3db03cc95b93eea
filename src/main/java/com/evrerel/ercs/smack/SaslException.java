package com.evrerel.ercs.smack;

/**
 * Login refused by the server's SASL step (wrong account or password). Thrown by
 * {@link ErcsXMPPConnection#login(String, String, String)} in place of Smack's SASLErrorException.
 */
public class SaslException extends javax.security.sasl.SaslException {

	private static final long serialVersionUID = 1L;

	public SaslException(String detail, Throwable cause) {
		super(detail, cause);
	}
}
