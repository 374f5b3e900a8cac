/*
 * Signing key store backends; each value string equals its constant name.
 */
package org.milerex.enums;

public enum SignAPI {
	MSCAPI("MSCAPI"), PKCS11("PKCS11"), PKCS12("PKCS12");

	private String value;
	
	public String getValue() {
		return value;
	}

	private SignAPI(String value) {
		this.value = value;
	}

}
