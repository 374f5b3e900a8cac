/*
 * Runs the card renewal flow through /renew in a fixed order, with the test methods sharing static
 * state. current holds the certificate now on the token, and rekeyed holds the public key from the
 * rekey request. Each request field is AES-encrypted with the key read by reflection from Util,
 * and several answer fields are base64 twice. The update tests issue certificates from a test CA
 * made in setUp, then inspect the token with pkcs11-tool run through bash. Later tests build on
 * state set by earlier ones, so a test run alone or after a failure sees stale state.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.milerex.util.Util;

import com.google.gson.JsonObject;

/**
 * /renew on the stand-in card (SoftHSM2 behind p11_libs/libcvP11.so), in the order a renewal
 * page runs it: renew request and update, then rekey request and update.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RenewTest {

	/**
	 * Prefix of every pkcs11-tool call: the module under test, the token labelled card, and a
	 * login with PIN 1234. Callers append the operation.
	 */
	static final String PKCS11_TOOL = "pkcs11-tool --module " + Pkcs11Test.LIBRARY + " --token-label card --login --pin 1234 ";
	/**
	 * Key pair that signs every certificate issue creates. It is generated once in setUp.
	 */
	static KeyPair caKeys;
	/**
	 * The certificate expected on the token. Each update test replaces it at its end, so later
	 * requests carry the new certificate.
	 */
	static X509Certificate current;
	/**
	 * Public key from the rekey request's PKCS#10. The rekey update test needs it to issue the
	 * matching certificate.
	 */
	static PublicKey rekeyed;

	@BeforeAll
	static void setUp() throws Exception {
		Pkcs11Test.setUp();
		caKeys = TestService.newKeyPair();
		current = tokenCertificate();
	}

	/**
	 * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
	 * the child. A non-zero exit fails the test with that output as the message.
	 */
	static String run(String command) throws Exception {
		Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** The one certificate on the token, read with pkcs11-tool. */
	static X509Certificate tokenCertificate() throws Exception {
		// Non-greedy match from the first "Certificate Object" to its nearest ID line, so when
		// several certificates exist only the first one's ID is taken.
		Matcher id = Pattern.compile("Certificate Object[\\s\\S]*?ID:\\s*(\\S+)").matcher(run(PKCS11_TOOL + "-O"));
		assertTrue(id.find());
		Path file = Files.createTempFile("card", ".der");
		run(PKCS11_TOOL + "--read-object --type cert --id " + id.group(1) + " -o " + file);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file)));
	}

	static String encrypt(String text) throws Exception {
		// RENEW_KEY is private in Util, so reflection is used to read the raw AES key bytes the
		// application holds.
		Field key = Util.class.getDeclaredField("RENEW_KEY");
		key.setAccessible(true);
		// ECB with PKCS5 padding. For example, "cert_csp=x" (10 bytes) pads to one 16-byte block,
		// which base64 turns into 24 characters.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String renewRequest(String provider, String mode, String status, X509Certificate renewed) throws Exception {
		// Each field is encrypted on its own. mode sets the two flags: "rekey" gives
		// "renew=false\nrekey=true", and a value other than "renew" or "rekey" sets both to false.
		// getRenewCert is added only when a certificate is passed.
		return "{\"init_args\":\"" + encrypt("cert_csp=" + provider) + "\",\"getJNLPParams\":\""
				+ encrypt("renew=" + mode.equals("renew") + "\nrekey=" + mode.equals("rekey") + "\nrenew_start_date_lat=2027-01-01") + "\",\"getRenewData\":\""
				+ encrypt("access_restriction=false\ninvoice_name=Test Ltd") + "\",\"getCertOnCard\":\"" + encrypt(TestService.b64(current.getEncoded()))
				+ "\",\"getRenewStatus\":\"" + encrypt(status) + "\"" + (renewed == null ? "" : ",\"getRenewCert\":\"" + encrypt(TestService.b64(renewed.getEncoded())) + "\"")
				+ "}";
	}

	static JsonObject renew(String body) throws Exception {
		// Posted without waiting, so the PIN for the current certificate can be entered while the
		// service waits. The answer must then be 200 with status ok.
		CompletableFuture<java.net.http.HttpResponse<String>> response = TestService.post("/renew", body);
		Pkcs11Test.card = current;
		Pkcs11Test.pin("1234", false);
		JsonObject answer = Pkcs12Test.json(response, 200);
		assertEquals("ok", answer.get("status").getAsString());
		return answer;
	}

	static byte[] twice(JsonObject answer, String field) {
		// The field is base64 of base64 text, so it is decoded twice to reach the binary data.
		return Base64.getDecoder().decode(Base64.getDecoder().decode(answer.get(field).getAsString()));
	}

	/** A certificate from the test CA for the key, named as the card's certificate. */
	static X509Certificate issue(PublicKey key) throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. Validity starts one minute back and runs
		// 730 days. The subject is copied from the current certificate's encoded name, so it
		// matches byte for byte.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Renewal CA"), BigInteger.valueOf(now),
				new Date(now - 60_000L), new Date(now + 730L * 86400_000L), X500Name.getInstance(current.getSubjectX500Principal().getEncoded()), key);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	@Test
	@Order(1)
	void renewRequestSignsTheDeclarationWithTheOldKey() throws Exception {
		JsonObject answer = renew(renewRequest("cryptovision", "renew", "WAIT_FOR_RENEW_REQUEST", null));
		CMSSignedData pkcs7 = new CMSSignedData(twice(answer, "pkcs7Data"));
		SignerInformation signer = pkcs7.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(current)));
		String declaration = new String((byte[]) pkcs7.getSignedContent().getContent(), StandardCharsets.UTF_8);
		assertTrue(declaration.contains("2027-01-01"), declaration);
		// serialNumber holds the serial's two's-complement bytes in base64, which BigInteger turns
		// back into the number.
		assertEquals(current.getSerialNumber(), new BigInteger(Base64.getDecoder().decode(answer.get("serialNumber").getAsString())));
	}

	@Test
	@Order(2)
	void renewUpdateReplacesTheCertificate() throws Exception {
		X509Certificate renewed = issue(current.getPublicKey());
		renew(renewRequest("cryptovision", "renew", "WAIT_FOR_CARD_UPDATE", renewed));
		String objects = run(PKCS11_TOOL + "-O");
		// When text follows the last marker, splitting gives one more piece than there are
		// markers. For example, "a Certificate Object b" splits into 2 pieces, which counts as 1.
		assertEquals(1, objects.split("Certificate Object").length - 1, objects);
		// The replaced certificate must keep the label Card Holder and ID 01.
		assertTrue(Pattern.compile("Certificate Object[\\s\\S]*?label:\\s*Card Holder[\\s\\S]*?ID:\\s*01").matcher(objects).find(), objects);
		assertEquals(renewed, tokenCertificate());
		current = renewed;
	}

	@Test
	@Order(3)
	void rekeyRequestGeneratesAKeyPairAndARequest() throws Exception {
		JsonObject answer = renew(renewRequest("cryptovision", "rekey", "WAIT_FOR_RENEW_REQUEST", null));
		assertTrue(new CMSSignedData(twice(answer, "pkcs7Data")).getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().build(current)));
		JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(twice(answer, "pkcs10Data")));
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		rekeyed = request.getPublicKey();
		// The new key must have a 2048-bit modulus and must differ from the old key, so a fresh
		// pair was generated.
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) rekeyed).getModulus().bitLength());
		assertFalse(rekeyed.equals(current.getPublicKey()));
		// Unlike pkcs7Data and pkcs10Data, keyPairData is base64 only once, and it decodes to text
		// naming the provider.
		String keyPairData = new String(Base64.getDecoder().decode(answer.get("keyPairData").getAsString()), StandardCharsets.UTF_8);
		assertTrue(keyPairData.contains("certs_csp=cryptovision"), keyPairData);
		assertTrue(answer.has("keyPairModule"));
	}

	@Test
	@Order(4)
	void rekeyUpdateLeavesOnlyTheNewCertificateAndKeys() throws Exception {
		X509Certificate rekeyedCertificate = issue(rekeyed);
		renew(renewRequest("cryptovision", "rekey", "WAIT_FOR_CARD_UPDATE", rekeyedCertificate));
		String objects = run(PKCS11_TOOL + "-O");
		assertEquals(1, objects.split("Certificate Object").length - 1, objects);
		// Exactly one certificate, one public key and one private key must remain, so the old key
		// pair is gone.
		assertEquals(1, objects.split("Public Key Object").length - 1, objects);
		assertEquals(1, objects.split("Private Key Object").length - 1, objects);
		assertEquals(rekeyedCertificate, tokenCertificate());
		current = rekeyedCertificate;
	}

	@Test
	@Order(5)
	void refusedRenewalsAnswerTheLocalizedError() throws Exception {
		// These rejections are read without entering a PIN, and each carries its own localized
		// text: one for an unknown provider, one for an unsupported renew status.
		JsonObject answer = Pkcs12Test.json(TestService.post("/renew", renewRequest("unknown", "renew", "WAIT_FOR_RENEW_REQUEST", null)), 500);
		assertEquals("failed", answer.get("status").getAsString());
		assertEquals(Pkcs12Test.text("error.vendor-unsupported"), answer.get("reasonText").getAsString());
		answer = Pkcs12Test.json(TestService.post("/renew", renewRequest("cryptovision", "renew", "WAIT_FOR_NOTHING", null)), 500);
		assertEquals(Pkcs12Test.text("error.renew.cert-status-unsupported"), answer.get("reasonText").getAsString());

		CompletableFuture<java.net.http.HttpResponse<String>> response = TestService.post("/renew",
				renewRequest("cryptovision", "renew", "WAIT_FOR_RENEW_REQUEST", null));
		// Closing the dialog that holds a #table node, instead of choosing in it, must end the
		// pending request with the close message.
		TestService.close(TestService.awaitDialog("#table"));
		assertEquals(Pkcs12Test.text("pin.on.close.event"), Pkcs12Test.json(response, 500).get("reasonText").getAsString());
	}
}
