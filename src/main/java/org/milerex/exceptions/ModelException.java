/*
 * Checked exception; when built from a cause alone, its message is taken from that cause's
 * toString.
 */
package org.milerex.exceptions;

public class ModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public ModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelException(String message) {
		super(message);
	}

	public ModelException(Throwable cause) {
		super(cause);
	}
}
