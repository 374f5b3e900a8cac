/*
 * Checked exception with the three usual constructors: message, cause, or both.
 */
package org.milerex.exceptions;

public class FxException extends Exception {
	private static final long serialVersionUID = 1L;

	public FxException(String message, Throwable cause) {
		super(message, cause);
	}

	public FxException(String message) {
		super(message);
	}

	public FxException(Throwable cause) {
		super(cause);
	}
}
