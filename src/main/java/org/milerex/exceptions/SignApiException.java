/*
 * Checked exception, separate from FxException, built from a message, a cause, or both.
 */
package org.milerex.exceptions;

public class SignApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public SignApiException(String message) {
		super(message);
	}

	public SignApiException(Throwable cause) {
		super(cause);
	}
}
