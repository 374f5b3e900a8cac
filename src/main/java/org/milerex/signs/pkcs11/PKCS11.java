package org.milerex.signs.pkcs11;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.milerex.exceptions.SignApiException;
import org.milerex.javafx.CardPINHandler;
import org.milerex.models.Selector;
import org.milerex.signs.SignatureAPI;
import org.milerex.util.CertUtils;

public class PKCS11 extends SignatureAPI {

	/**
	 * Static and shared across instances. sign loads the token with the set getCertificates last
	 * stored, or reads it the same way when none is stored yet.
	 */
	private static Set<String> libraries;

	@Override
	public Set<X509Certificate> getCertificates(Selector selector, boolean getValidCerts) throws SignApiException {
		CardManager cardManager = new CardManager();
		libraries = cardManager.getLibs();
		Set<X509Certificate> certificates = cardManager.getCertificates(libraries);

		if(getValidCerts) {
			certificates = CertUtils.getValidCertificates(certificates);
		}
		
		certificates = filterCertificates(certificates, selector);

		// An empty result after validity checks and filtering is reported as an error, not
		// returned.
		if (certificates.isEmpty()) {
			throw new SignApiException("error.no-certs-found");
		} else {
			return certificates;
		}
	}

	@Override
	public byte[][] sign(byte[][] hashedData, X509Certificate certificate, String hashAlg) throws SignApiException {
		CardManager cardManager = new CardManager();
		if (libraries == null) {
			libraries = cardManager.getLibs();
		}
		cardManager.loadToken(libraries, certificate);
		CardPINHandler pinHandler = new CardPINHandler(
				CertUtils.getCommonName(certificate.getSubjectX500Principal().toString()),
				CertUtils.getCommonName(certificate.getIssuerX500Principal().toString()),
				certificate.getSerialNumber(), certificate.getNotAfter().getTime());
		String pin = null;
		// Up to three PIN attempts. An empty status means authentication passed. CKR_PIN_INCORRECT
		// marks the PIN invalid and asks again, the third one ends with wrong_pin_text. Any other
		// status is treated as a blocked card.
		for (int i = 3; i >= 1; i--) {
			pin = pinHandler.getPin();
			// A null PIN means the dialog was closed.
			if (pin == null) {
				throw new SignApiException("pin.on.close.event");
			} else {
				String pinCheck = cardManager.authenticateSignCheck(pin.toCharArray());
				if (pinCheck.equalsIgnoreCase("")) {
					break;
				} else {
					if (!pinCheck.equalsIgnoreCase("CKR_PIN_INCORRECT")) {
						throw new SignApiException("blocked.smart.card");
					} else if (i == 1) {
						throw new SignApiException("wrong_pin_text");
					} else {
						pinHandler.setValidPin(false);
					}
				}
			}
		}
		byte[][] result = new byte[hashedData.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = cardManager.sign(hashedData[i], certificate, hashAlg, pin.toCharArray());
		}
		// The token is closed only after every hash is signed. The signatures keep the input
		// order.
		cardManager.closeToken();
		return result;
	}
}
