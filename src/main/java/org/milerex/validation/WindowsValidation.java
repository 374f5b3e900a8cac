/*
 * Builds a Windows certificate context from the certificate's DER encoding and asks CertUtils for
 * its chain. The certificate is accepted when the chain's last entry passes CertUtils.isRoot.
 */
package org.milerex.validation;

import com.sun.jna.platform.win32.WinCrypt;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;
import org.milerex.exceptions.SignApiException;
import org.milerex.exceptions.ValidationException;
import org.milerex.signs.mscapi.Crypt32;
import org.milerex.signs.mscapi.Structures;
import org.milerex.util.CertUtils;

public class WindowsValidation  implements Validating{

    private static final Logger LOGGER = Logger.getLogger(WindowsValidation.class.getName());


    @Override
    public boolean validate(X509Certificate certificate) throws ValidationException {
        Structures.CERT_CONTEXT certificateContext = null;
        List<X509Certificate> certChain = null;
        boolean isValid = false;
        try {
            certificateContext = Crypt32.INST.CertCreateCertificateContext(WinCrypt.X509_ASN_ENCODING, certificate.getEncoded(), certificate.getEncoded().length);
            // A null chain means none could be built, so the certificate is not trusted.
            certChain = CertUtils.getChain(certificateContext);
            if (certChain == null){
                return false;
            }
            if (certificateContext != null){
                // The native context is released once the chain has been read; the steps after it
                // use only the Java list.
                Crypt32.INST.CertFreeCertificateContext(certificateContext);
            }
            // The last list entry is taken as the top of the chain.
            X509Certificate rootCertificate = certChain.get(certChain.size() - 1);
            if (CertUtils.isRoot(rootCertificate)){
                isValid = true;
            }
        } catch (CertificateEncodingException | SignApiException e) {
            // Encoding or native API failures are rethrown as ValidationException rather than
            // reported as false.
            LOGGER.error(e.getMessage());
            throw new ValidationException(e);
        }
        return isValid;
    }
}
