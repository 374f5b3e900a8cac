package org.milerex.models;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.log4j.Logger;
import org.milerex.exceptions.ModelException;
import org.milerex.exceptions.UtilException;
import org.milerex.util.CertUtils;

/**
 * Sign request.
 */
public class SignRequest {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(SignRequest.class.getName());

	/** The signer certificate base 64. */
	private String signerCertificateB64;

	/** The signed contents certificates. */
	private String[] signedContentsCert;

	/** The signed contents. */
	private String[] signedContents;

	/** The contents. */
	private String[] contents;

	/** The hash algorithm. */
	private String hashAlgorithm;

	/** The additional confirm text. */
	private String additionalConfirmText;

	/** The confirm text. */
	private String[] confirmText;

	/** The certificate. */
	private transient X509Certificate certificate;

	/** The server certificate. */
	private transient X509Certificate serverCertificate;

	/** The signature content. */
	private List<byte[]> signatureContent;

	/**
	 * Gets the certificate.
	 *
	 * @return the certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Gets the server certificate.
	 *
	 * @return the serverCertificate
	 */
	public X509Certificate getServerCertificate() {
		return serverCertificate;
	}

	/**
	 * Gets the signature content.
	 *
	 * @return the signature content
	 */
	public List<byte[]> getSignedContent() {
		// Holds the decoded signed contents; null until parseRequest has run.
		return signatureContent;
	}

	/**
	 * Gets the contents.
	 *
	 * @return the contents
	 */
	public String[] getContents() {
		return contents;
	}

	/**
	 * Gets the hash algorithm.
	 *
	 * @return the hash algorithm
	 */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Gets the additional confirm text.
	 *
	 * @return the additional confirm text
	 */
	public String getAdditionalConfirmText() {
		return additionalConfirmText;
	}

	/**
	 * Gets the confirm text.
	 *
	 * @return the confirm text
	 */
	public String getConfirmText() {
		if (confirmText != null) {
			// Only the first confirm text is returned; later entries are ignored. Null when no
			// confirm text array was supplied.
			return confirmText[0];
		} else {
			return null;
		}
	}

	/**
	 * Parses the request.
	 *
	 * @throws ModelException
	 *             the model exception
	 */
	public void parseRequest() throws ModelException {

		try {
			// Both certificate parses share one handler, so a bad signer certificate and a bad
			// server certificate are reported with the same message key. Without a signer
			// certificate, the certificate stays null and is chosen when signing.
			certificate = signerCertificateB64 == null ? null : CertUtils.getCertificate(signerCertificateB64);
			// Only the first signed-contents certificate becomes the server certificate. An empty
			// array gets the same key as a parse failure.
			if (signedContentsCert.length > 0) {
				serverCertificate = CertUtils.getCertificate(signedContentsCert[0]);
			} else {
				throw new ModelException("error.wsp-cert-not-found");
			}
		} catch (UtilException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ModelException("error.wsp-cert-not-found", e);
		}

		// A new list on each call, so parsing again replaces earlier results. Entry i is the
		// decoded form of signedContents[i]. Invalid Base64 throws IllegalArgumentException, which
		// is not wrapped in ModelException.
		signatureContent = new ArrayList<byte[]>();

		for (int i = 0; i < signedContents.length; i++) {
			signatureContent.add(Base64.getDecoder().decode(signedContents[i]));
		}
	}
}
