/*
 * Drives the /pkcs7 endpoint with the certificate read from the token, then checks the answer with
 * Bouncy Castle. setUp first runs the PKCS#11 test setup and then reads the token's certificate.
 * request places that certificate in the request body, together with the content "hello" and a
 * provider name. Each signing request is posted without waiting for it, so the PIN can be entered
 * through Pkcs11Test while the request is still pending. Only after that is the response read.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/**
 * /pkcs7 on the stand-in card (SoftHSM2 behind p11_libs/libcvP11.so).
 */
class Pkcs7Test {

	/**
	 * Read from the token once and shared by all tests. It is also handed to Pkcs11Test before
	 * each PIN entry.
	 */
	static X509Certificate card;

	@BeforeAll
	static void setUp() throws Exception {
		Pkcs11Test.setUp();
		card = RenewTest.tokenCertificate();
	}

	/**
	 * Both the certificate and the content are base64-encoded. The provider string is inserted
	 * without escaping, so it must not contain a quote.
	 */
	static String request(String provider) throws Exception {
		return "{\"signerCert\":\"" + TestService.b64(card.getEncoded()) + "\",\"content\":\"" + TestService.b64("hello".getBytes(StandardCharsets.UTF_8))
				+ "\",\"csp_provider\":\"" + provider + "\"}";
	}

	@Test
	void pkcs7HoldsTheContentSignedByTheCard() throws Exception {
		CompletableFuture<HttpResponse<String>> response = TestService.post("/pkcs7", request("cryptovision"));
		Pkcs11Test.card = card;
		Pkcs11Test.pin("1234", false);
		JsonObject answer = Pkcs12Test.json(response, 200);
		assertEquals("ok", answer.get("status").getAsString());
		CMSSignedData pkcs7 = new CMSSignedData(Base64.getDecoder().decode(answer.get("pkcs7Data").getAsString()));
		// The signature is attached, not detached, so the signed content read back must be the
		// same UTF-8 bytes that were sent.
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), (byte[]) pkcs7.getSignedContent().getContent());
		// The first signer must verify against the card certificate's public key, which proves
		// that the card's key made the signature.
		assertTrue(pkcs7.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(card)));
	}

	@Test
	void unknownProviderAndWrongPinsAnswerTheLocalizedError() throws Exception {
		JsonObject answer = Pkcs12Test.json(TestService.post("/pkcs7", request("unknown")), 500);
		assertEquals("failed", answer.get("status").getAsString());
		assertEquals(Pkcs12Test.text("error.vendor-unsupported"), answer.get("reasonText").getAsString());

		// the third wrong PIN ends the request
		CompletableFuture<HttpResponse<String>> response = TestService.post("/pkcs7", request("cryptovision"));
		Pkcs11Test.card = card;
		// Three wrong PINs in a row. The flag passed is false only on the first attempt.
		for (int i = 0; i < 3; i++) {
			Pkcs11Test.pin("0000", i > 0);
		}
		assertEquals(Pkcs12Test.text("wrong_pin_text"), Pkcs12Test.json(response, 500).get("reasonText").getAsString());
	}
}
