package org.milerex.signs;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.milerex.exceptions.SignApiException;
import org.milerex.models.Selector;
import org.milerex.util.CertUtils;

/**
 * A way of reaching the user's certificates and keys: a card, a .pfx file or the system store.
 */
public abstract class SignatureAPI {

	public abstract Set<X509Certificate> getCertificates(Selector selector, boolean getValidCerts) throws SignApiException;

	/**
	 * One signature per element of data, in the same order.
	 */
	public abstract byte[][] sign(byte[][] data, X509Certificate certificate, String hashAlg) throws SignApiException;

	/**
	 * Keeps the certificates the selector allows; a null selector keeps them all.
	 */
	public Set<X509Certificate> filterCertificates(Set<X509Certificate> certificates, Selector selector) {
		if (selector == null) {
			return certificates;
		}
		Set<X509Certificate> result = new HashSet<>();
		for (X509Certificate certificate : certificates) {
			if (CertUtils.isAllowed(certificate, selector)) {
				result.add(certificate);
			}
		}
		return result;
	}
}
