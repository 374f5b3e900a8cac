/*
 * Checks that each certificate in an array of Base64-encoded X.509 certificates carries the
 * caller's origin as its common name. The constructor cuts the origin down to its last
 * slash-separated segment and keeps the array. The check method decodes and parses every entry
 * through getCertificate, then compares the subject's common name, read by
 * CertUtils.getCommonName, with that segment.
 */
package org.milerex.validation;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.milerex.exceptions.ValidationException;
import org.milerex.util.CertUtils;

public class DomainValidation {

    private static final Logger LOGGER = Logger.getLogger(DomainValidation.class.getName());
    private String origin;
    private String[] signedContentsCert;

    public DomainValidation(String pOrigin, String[] pSignedContentsCert) {
        String[] splitedOrigin = pOrigin.split("/");
        origin = splitedOrigin[splitedOrigin.length - 1];
        signedContentsCert = pSignedContentsCert;
    }

    /**
     * True only when every certificate's common name equals the origin, ignoring case. The first
     * mismatch or unparsable certificate stops the loop with false, and an empty array gives false.
     */
    public boolean check() {
        boolean result = false;
        String subject = null;
        for (String b64cert : signedContentsCert) {
            try {
                subject = ((X509Certificate) getCertificate(b64cert)).getSubjectX500Principal().toString();
                LOGGER.info("Origin: " + origin);
                LOGGER.info("CN: " + CertUtils.getCommonName(subject));
                if (origin.equalsIgnoreCase(CertUtils.getCommonName(subject))) {
                    result = true;
                } else {
                    result = false;
                    break;
                }
            } catch (ValidationException e) {
                LOGGER.error(e.getMessage(), e);
                result = false;
                break;
            }
        }
        return result;
    }

    private Certificate getCertificate(String base64Cert) throws ValidationException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // A parse failure becomes ValidationException, which check turns into false. Malformed
            // Base64 instead makes the decoder throw IllegalArgumentException, which neither
            // method catches.
            return factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64Cert)));
        } catch (CertificateException e) {
            LOGGER.error(e.getMessage());
            throw new ValidationException(e);
        }
    }
}
