/*
 * Decides whether one certificate is signed directly by an anchor from the JVM's default trust
 * store, using PKIX path validation. A failed path check gives false. Provider, keystore or
 * parsing errors are rethrown as ValidationException.
 */
package org.milerex.validation;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.milerex.exceptions.ValidationException;

public class LinuxValidation implements Validating {

    private static final Logger LOGGER = Logger.getLogger(LinuxValidation.class.getName());

    @Override
    public boolean validate(X509Certificate certificate) throws ValidationException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the default trust store.
            tmf.init((KeyStore) null);
            Set<TrustAnchor> anchors = new HashSet<>();
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate issuer : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        // Each accepted issuer becomes an anchor with no name constraints.
                        anchors.add(new TrustAnchor(issuer, null));
                    }
                }
            }
            // PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
            // so an empty trust store returns false here instead of throwing.
            if (anchors.isEmpty()) {
                return false;
            }
            PKIXParameters params = new PKIXParameters(anchors);
            // Revocation is not checked, so no CRL or OCSP lookup is made.
            params.setRevocationEnabled(false);
            // The path holds only the given certificate, so it passes only when a trust anchor
            // signed it directly. A leaf issued by an intermediate that is not itself in the trust
            // store fails.
            CertPath path = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(certificate));
            CertPathValidator.getInstance("PKIX").validate(path, params);
            return true;
        } catch (CertPathValidatorException e) {
            LOGGER.error(e.getMessage());
            return false;
        } catch (NoSuchAlgorithmException | KeyStoreException | InvalidAlgorithmParameterException | CertificateException e) {
            LOGGER.error(e.getMessage());
            throw new ValidationException(e);
        }
    }
}
