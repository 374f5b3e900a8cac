/*
 * A checked exception with message-only, cause-only and message-plus-cause constructors; callers
 * must catch or declare it.
 */
package org.milerex.exceptions;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(Throwable cause) {
		super(cause);
	}
}
