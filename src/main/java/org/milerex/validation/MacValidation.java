package org.milerex.validation;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.milerex.exceptions.UtilException;
import org.milerex.exceptions.ValidationException;
import org.milerex.util.CertUtils;

public class MacValidation implements Validating{

    private static final Logger LOGGER = Logger.getLogger(MacValidation.class.getName());


    @Override
    public boolean validate(X509Certificate certificate) throws ValidationException {
        KeyStore keyStore = null;
        boolean isValid = false;
        try {
            keyStore = KeyStore.getInstance("KeychainStore");
            // The keychain is loaded with no password.
            keyStore.load(null);
            // Each step looks up the issuer of the current certificate, because the loop body moves
            // it one level up. It ends false when no issuer is found and true at the first root.
            for (X509Certificate issuerCertificate = CertUtils.getIssuer(keyStore, certificate); issuerCertificate != null; issuerCertificate = CertUtils.getIssuer(keyStore, certificate)) {
                if (CertUtils.isRoot(issuerCertificate)){
                    isValid = true;
                    break;
                }
                certificate = issuerCertificate;
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UtilException e) {
            LOGGER.error(e.getMessage());
            throw new ValidationException(e);
        }
        return isValid;
    }
}
