package org.milerex.validation;

import java.security.cert.X509Certificate;

import org.milerex.exceptions.ValidationException;

/**
 * Contract for a certificate trust validator
 */
public interface Validating {

    /**
     * False means not trusted; the exception means the check itself could not be done.
     */
    boolean validate(X509Certificate certificate) throws ValidationException;
}
