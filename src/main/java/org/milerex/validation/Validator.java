package org.milerex.validation;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.milerex.enums.OS;
import org.milerex.exceptions.ValidationException;
import org.milerex.util.Util;

/**
 * Class in charge of checking if an DigestInfo is valid
 */

public class Validator {

    private static final Logger LOGGER = Logger.getLogger(Validator.class.getName());

    /**
     * Validates a digest with a signature and a public key
     * @param digestedContent the data to validate
     * @param signedContents signature of digestedContent
     * @param signedContentsCert public key
     * @param algorithm digest type
     * @return true if the signature matches
     * @throws ValidationException if the signature cannot be checked
     */
    public boolean validate(byte[] digestedContent, byte[] signedContents, X509Certificate signedContentsCert, String algorithm) throws ValidationException {
        try {
            // Only sha1, sha256, sha384 and sha512 map to an algorithm, with case and dashes ignored.
            Signature s = Signature.getInstance(getSignatureAlgorithm(algorithm));
            s.initVerify(signedContentsCert);
            // The signer is fed the digest of the content and hashes it again, so the signature
            // must have been made over those digest bytes.
            s.update(getHash(digestedContent, algorithm));
            // A mismatch returns false and does not throw.
            return s.verify(signedContents);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            LOGGER.error(e.getMessage(), e);
            // This message is turned into a message key so callers can tell a malformed signature
            // from other failures.
            if(e.getMessage().equalsIgnoreCase("Signature encoding error"))
                throw new ValidationException("signature.encoding.error");
            else throw new ValidationException(e);
        }
    }

    /**
     * Checks if a certificate is trusted
     * @param certificate certificate to check
     * @return true if the certificate is trusted on the current OS
     */
    public boolean isTrusted(X509Certificate certificate){
        // Any OS other than the three below, or a failed check, gives false; the exception is only
        // logged.
        Validating certValidation = null;
        boolean isValid = false;
        try {
            if (Util.getOS() == OS.WINDOWS){
                certValidation = new WindowsValidation();
                isValid = certValidation.validate(certificate);
            } else if (Util.getOS() == OS.MAC){
                certValidation = new MacValidation();
                isValid = certValidation.validate(certificate);
            } else if (Util.getOS() == OS.LINUX){
                certValidation = new LinuxValidation();
                isValid = certValidation.validate(certificate);
            }
        } catch (ValidationException e1) {
            LOGGER.error(e1.getMessage(), e1);
        }
        return isValid;
    }

    private String getSignatureAlgorithm(String algorithm){
        String signAlg = null;
        // For example, "SHA-512" becomes "sha512" and gives "SHA512withRSA". Unknown names give
        // null, and only RSA keys are supported.
        switch(algorithm.replace("-","").toLowerCase()){
            case "sha1":
                signAlg = "SHA1withRSA";
                break;
            case "sha256":
                signAlg = "SHA256withRSA";
                break;
            case "sha384":
                signAlg = "SHA384withRSA";
                break;
            case "sha512":
                signAlg = "SHA512withRSA";
                break;
        }
        return signAlg;
    }

    private byte[] getHash(byte[] data, String hashAlg) throws ValidationException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(getHashAlgorithm(hashAlg));
            return md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage());
            throw new ValidationException(e);
        }
    }

    private String getHashAlgorithm(String algorithm){
        String hashAlg = null;
        // Uses the same normalization as getSignatureAlgorithm, so both switches must list the
        // same names.
        switch(algorithm.replace("-","").toLowerCase()){
            case "sha1":
                hashAlg = "SHA-1";
                break;
            case "sha256":
                hashAlg = "SHA-256";
                break;
            case "sha384":
                hashAlg = "SHA-384";
                break;
            case "sha512":
                hashAlg = "SHA-512";
                break;
        }
        return hashAlg;
    }
}
