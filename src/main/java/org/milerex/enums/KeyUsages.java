/*
 * Names the nine X.509 key usage flags, each paired with its camel-case extension name.
 */
package org.milerex.enums;

public enum KeyUsages {
	DIGITAL_SIGNATURE("digitalSignature"),
	NON_REPUDIATION("nonRepudiation"),
	DATA_ENCIPHERMENT("dataEncipherment"),
	DECIPHER_ONLY("decipherOnly"),
	ENCIPHER_ONLY("encipherOnly"),
	KEY_AGREEMENT("keyAgreement"),
	KEY_ENCIPHERMENT("keyEncipherment"),
	KEY_CERT_SIGN("keyCertSign"),
	CRL_SIGN("crlSign");
	
	private String keyUsage;
	
	private KeyUsages(String ku) {
		this.keyUsage = ku;
	}
	
	public String getValue() {
		return this.keyUsage;
	}
	
	/**
	 * Matches against constant names case-insensitively, not getValue: "non_repudiation" gives
	 * true, "nonRepudiation" false, null false.
	 */
	public static boolean contains(String keyUsage) {
	    for (KeyUsages usage : values()) {
	        if (usage.name().equalsIgnoreCase(keyUsage)) {
	            return true;
	        }
	    }
	    return false;
	}
}
