/*
 * Checks that DomainValidation rejects a certificate list containing an entry that cannot be
 * parsed, even when a valid page certificate follows it. It also checks that a test signing
 * certificate without an authority information access extension yields null.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.milerex.util.CertUtils;
import org.milerex.validation.DomainValidation;

/**
 * The certificate checks that read a page's certificates.
 */
class CertificateChecksTest {

	@Test
	void unparsableCertificateFailsTheDomainCheckAndMissingAccessInformationGivesNull() throws Exception {
		X509Certificate page = TestService.signingCertificate("CN=page.example", TestService.newKeyPair());
		String unparsable = TestService.b64("not a certificate".getBytes(StandardCharsets.UTF_8));
		assertFalse(new DomainValidation("https://page.example", new String[] { unparsable, TestService.b64(page.getEncoded()) }).check());

		assertNull(CertUtils.getAuthorityInformationAccess(page));
	}
}
