/*
 * Lists the certificates in the Windows current-user personal store and signs with them, through
 * the JDK's Windows-MY KeyStore. Both operations reload the store on each call, so certificates
 * added or removed between requests are seen. Listing collects every X.509 entry, can keep only
 * the valid ones, applies the selector and fails when nothing remains. Signing looks up the alias
 * of the given certificate and signs each data element separately.
 */
package org.milerex.signs.mscapi;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.milerex.exceptions.SignApiException;
import org.milerex.models.Selector;
import org.milerex.signs.SignatureAPI;
import org.milerex.signs.pkcs12.PKCS12;
import org.milerex.util.CertUtils;

/**
 * The Windows user store, through the JDK's SunMSCAPI provider. Windows only.
 */
public class MSCAPI extends SignatureAPI {

	private static final Logger LOGGER = Logger.getLogger(MSCAPI.class.getName());

	@Override
	public Set<X509Certificate> getCertificates(Selector selector, boolean getValidCerts) throws SignApiException {
		Set<X509Certificate> certificates = new HashSet<>();
		try {
			KeyStore keyStore = loadKeyStore();
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				Certificate certificate = keyStore.getCertificate(aliases.nextElement());
				if (certificate instanceof X509Certificate) {
					certificates.add((X509Certificate) certificate);
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e);
		}

		// Validity filtering runs before the selector. The empty check comes last, so whichever
		// step empties the set, the caller gets the same error key.
		if (getValidCerts) {
			certificates = CertUtils.getValidCertificates(certificates);
		}

		certificates = filterCertificates(certificates, selector);

		if (certificates.isEmpty()) {
			throw new SignApiException("error.no-certs-found");
		}
		return certificates;
	}

	@Override
	public byte[][] sign(byte[][] data, X509Certificate certificate, String hashAlg) throws SignApiException {
		try {
			KeyStore keyStore = loadKeyStore();
			// getCertificateAlias compares certificates with equals, so the request's certificate
			// must encode exactly like the stored one.
			String alias = keyStore.getCertificateAlias(certificate);
			if (alias == null) {
				throw new SignApiException("error.request.cert-not-found");
			}
			// Windows-MY keys need no password here, hence the null.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
			// The signature algorithm name comes from PKCS12's mapping, so both APIs accept the
			// same hash names.
			String signAlg = new PKCS12().getSignatureAlg(hashAlg);

			byte[][] result = new byte[data.length][];
			for (int i = 0; i < data.length; i++) {
				// A fresh Signature for each element keeps each signature independent of the
				// elements before it.
				Signature signature = Signature.getInstance(signAlg);
				signature.initSign(privateKey);
				signature.update(data[i]);
				result[i] = signature.sign();
			}
			return result;
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e);
		}
	}

	private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("Windows-MY");
		keyStore.load(null, null);
		return keyStore;
	}
}
