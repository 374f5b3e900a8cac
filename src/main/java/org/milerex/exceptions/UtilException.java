/*
 * Checked exception that Util.decrypt throws, wrapping its cipher, Base64 or null-input failure as
 * the cause.
 */
package org.milerex.exceptions;

public class UtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}

	public UtilException(String message) {
		super(message);
	}

	public UtilException(Throwable cause) {
		super(cause);
	}
}
