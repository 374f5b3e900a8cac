/*
 * Maps the configured SignAPI value to a new SignatureAPI instance. PKCS11 is also the fallback
 * for any value without its own case, and a null value throws at the switch.
 */
package org.milerex.signs;

import org.milerex.enums.SignAPI;
import org.milerex.signs.mscapi.MSCAPI;
import org.milerex.signs.pkcs11.PKCS11;
import org.milerex.signs.pkcs12.PKCS12;

/**
 * Gives the SignatureAPI of the configured kind.
 */
public class SignAPIFactory {

	public SignatureAPI getApi(SignAPI signAPI) {
		switch (signAPI) {
		case MSCAPI:
			return new MSCAPI();
		case PKCS12:
			return new PKCS12();
		case PKCS11:
		default:
			return new PKCS11();
		}
	}
}
