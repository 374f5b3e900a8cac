package org.milerex.enums;

/**
 * The HTTP status codes put in a response's reasonCode.
 */
public enum HttpStatus {
	OK(200), INTERNAL_SERVER_ERROR(500);

	private int code;

	private HttpStatus(int code) {
		this.code = code;
	}

	public int value() {
		return this.code;
	}
}
