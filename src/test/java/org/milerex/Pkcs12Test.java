/*
 * Runs the service with the PKCS12 API against a generated .pfx holding two signing certificates,
 * and drives its dialogs from the test thread. setUp builds a test CA and a page certificate it
 * issues, makes the CA the JVM's trust store, writes the .pfx and starts the service; Pkcs11Test
 * calls it as its own setup too. signRequest builds /sign bodies whose server signatures come from
 * the page key, so a test can alter one part and expect the matching localized error. json waits
 * for an answer and checks its status before parsing.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milerex.configuration.Configuration;
import org.milerex.enums.SignAPI;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * /getsigner and /sign with a .pfx file: the password, chooser and confirmation dialogs as the
 * program opens them.
 */
class Pkcs12Test {

	static final String PASSWORD = "secret";
	static KeyPair serverKeys;
	static X509Certificate serverCertificate;
	static KeyPair firstKeys;
	static X509Certificate first;
	static KeyPair secondKeys;
	static X509Certificate second;

	@BeforeAll
	static void setUp() throws Exception {
		KeyPair caKeys = TestService.newKeyPair();
		// Self-signed: the issuer name and signing key are the CA's own, and it is marked as a CA
		// with keyCertSign.
		X509Certificate ca = TestService.certificate("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), true, KeyUsage.keyCertSign);
		serverKeys = TestService.newKeyPair();
		// The page certificate that signs the contents in /sign requests, issued by the test CA
		// under the name page.example.
		serverCertificate = TestService.certificate("CN=page.example", serverKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), false, KeyUsage.digitalSignature);
		File trustStore = TestService.store(new File("trust.p12"), "PKCS12", "changeit".toCharArray(), "ca", null, ca);
		// These are set before TestService.start, so the service sees this trust store from its
		// start.
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		firstKeys = TestService.newKeyPair();
		first = TestService.signingCertificate("CN=First Signer, O=Org One", firstKeys);
		secondKeys = TestService.newKeyPair();
		second = TestService.signingCertificate("CN=Second Signer, O=Org Two", secondKeys);
		// Both key entries go into one file under the aliases first and second, so the chooser
		// lists two rows.
		File pfx = TestService.store(new File("signer.pfx"), "PKCS12", PASSWORD.toCharArray(), "first", firstKeys.getPrivate(), first, "second",
				secondKeys.getPrivate(), second);
		TestService.start();
		// The sign API and .pfx path are set after start. Pkcs11Test overrides the API after
		// calling this method.
		Configuration.setSignAPI(SignAPI.PKCS12);
		Configuration.setPfxPath(pfx.getAbsolutePath());
	}

	static JsonObject json(CompletableFuture<HttpResponse<String>> response, int status) throws Exception {
		// Waits at most 60 seconds, so an unanswered dialog fails the test with a timeout instead
		// of hanging it.
		HttpResponse<String> answer = response.get(60, TimeUnit.SECONDS);
		// The response body is the assertion message, so a wrong status shows the service's
		// reason.
		assertEquals(status, answer.statusCode(), answer.body());
		return JsonParser.parseString(answer.body()).getAsJsonObject();
	}

	static String text(String key) {
		// Reads the same language bundle as the service, so the expected texts follow its locale.
		return Configuration.getLangResource().getString(key);
	}

	/** A /sign body whose server signatures cover each content's hash, hash being SHA256 or SHA384. */
	static String signRequest(X509Certificate signer, String hash, String confirmText, byte[]... contents) throws Exception {
		StringBuilder signed = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		for (byte[] content : contents) {
			Signature signature = Signature.getInstance(hash + "withRSA");
			signature.initSign(serverKeys.getPrivate());
			// Server signatures cover the digest of each content, not the content itself. SHA256
			// becomes the JCA name SHA-256 for MessageDigest, and Signature then hashes that
			// digest once more.
			signature.update(MessageDigest.getInstance(hash.replace("SHA", "SHA-")).digest(content));
			// Entries are joined with commas, the first without one, into the elements of a JSON
			// string array.
			signed.append(signed.length() == 0 ? "" : ",").append('"').append(TestService.b64(signature.sign())).append('"');
			plain.append(plain.length() == 0 ? "" : ",").append('"').append(TestService.b64(content)).append('"');
		}
		// confirmText is added only when given, as a one-element array. signedContentsCert always
		// holds just the page certificate.
		return "{\"signerCertificateB64\":\"" + TestService.b64(signer.getEncoded()) + "\",\"signedContentsCert\":[\""
				+ TestService.b64(serverCertificate.getEncoded()) + "\"],\"signedContents\":[" + signed + "],\"contents\":[" + plain
				+ "],\"hashAlgorithm\":\"" + hash + "\"" + (confirmText == null ? "" : ",\"confirmText\":[\"" + confirmText + "\"]") + "}";
	}

	static void password(String password) throws Exception {
		TestService.enter(TestService.awaitDialog("#passwordFld"), "#passwordFld", password, "#getPinBtn");
	}

	@Test
	void getSignerAnswersTheChosenCertificate() throws Exception {
		CompletableFuture<HttpResponse<String>> response = TestService.post("/getsigner", "{}");
		// A wrong password reopens the password dialog with the wrong-PIN label set.
		password("wrong");
		Scene again = TestService.awaitDialog("#passwordFld");
		assertEquals(text("wrong_pin_text"), TestService.<Label>node(again, "#wrongPinLabel").getText());
		TestService.enter(again, "#passwordFld", PASSWORD, "#getPinBtn");

		Scene chooser = TestService.awaitDialog("#listView");
		TestService.act(chooser, s -> {
			ListView<String> list = TestService.node(s, "#listView");
			List<String> rows = list.getItems();
			assertEquals(2, rows.size());
			// Row order is not assumed: row 0 is taken when it starts with the second signer's
			// serial, otherwise row 1.
			int index = rows.get(0).startsWith("[ " + second.getSerialNumber() + " - ") ? 0 : 1;
			// A row ends with the common name followed by the organisation in brackets.
			assertTrue(rows.get(index).endsWith("] Second Signer [Org Two]"), rows.get(index));
			list.getSelectionModel().select(index);
			TestService.<Button>node(s, "#selectBtn").fire();
		});

		JsonObject answer = json(response, 200);
		assertEquals("ok", answer.get("status").getAsString());
		assertEquals(200, answer.get("reasonCode").getAsInt());
		// The chosen certificate comes first in the answered chain.
		assertEquals(TestService.b64(second.getEncoded()), answer.getAsJsonArray("chain").get(0).getAsString());
	}

	@Test
	void signAnswersOneVerifyingSignaturePerContent() throws Exception {
		byte[] one = "first document".getBytes(StandardCharsets.UTF_8);
		byte[] two = "second document".getBytes(StandardCharsets.UTF_8);
		CompletableFuture<HttpResponse<String>> response = TestService.post("/sign", signRequest(second, "SHA256", "Sign the two documents?", one, two));
		// With confirmText given, the confirmation dialog opens before the password dialog.
		Scene confirm = TestService.awaitDialog("#okBtn");
		TestService.act(confirm, s -> {
			@SuppressWarnings("unchecked")
			ListView<Label> list = (ListView<Label>) s.lookup("#list");
			assertEquals("Sign the two documents?", list.getItems().get(0).getText());
			TestService.<Button>node(s, "#okBtn").fire();
		});
		password(PASSWORD);

		JsonObject answer = json(response, 200);
		assertEquals("ok", answer.get("status").getAsString());
		assertEquals(2, answer.getAsJsonArray("signatures").size());
		assertTrue(TestService.verifies("SHA256withRSA", secondKeys.getPublic(), one, answer.getAsJsonArray("signatures").get(0).getAsString()));
		assertTrue(TestService.verifies("SHA256withRSA", secondKeys.getPublic(), two, answer.getAsJsonArray("signatures").get(1).getAsString()));

		// SHA384, announced by /version, is checked and signed as well
		response = TestService.post("/sign", signRequest(second, "SHA384", null, one, two));
		// Without confirmText no confirmation dialog opens, so the password is entered directly.
		password(PASSWORD);
		answer = json(response, 200);
		assertTrue(TestService.verifies("SHA384withRSA", secondKeys.getPublic(), one, answer.getAsJsonArray("signatures").get(0).getAsString()));
		assertTrue(TestService.verifies("SHA384withRSA", secondKeys.getPublic(), two, answer.getAsJsonArray("signatures").get(1).getAsString()));

		// without a signer certificate, the user chooses it
		response = TestService.post("/sign", withoutSigner(signRequest(second, "SHA256", null, one)));
		// Without a signer, the password is asked once to list the certificates and, after the
		// choice, again to sign.
		password(PASSWORD);
		choose(second);
		password(PASSWORD);
		answer = json(response, 200);
		assertTrue(TestService.verifies("SHA256withRSA", secondKeys.getPublic(), one, answer.getAsJsonArray("signatures").get(0).getAsString()));
	}

	static String withoutSigner(String signRequest) {
		// Removes the signer field and its trailing comma. The JSON stays valid because
		// signRequest always writes this field first.
		return signRequest.replaceFirst("\"signerCertificateB64\":\"[^\"]*\",", "");
	}

	static void choose(X509Certificate certificate) throws Exception {
		TestService.act(TestService.awaitDialog("#listView"), s -> {
			ListView<String> list = TestService.node(s, "#listView");
			// Takes row 0 if it starts with the certificate's serial, otherwise row 1, so the
			// chooser is expected to show two rows.
			list.getSelectionModel().select(list.getItems().get(0).startsWith("[ " + certificate.getSerialNumber() + " - ") ? 0 : 1);
			TestService.<Button>node(s, "#selectBtn").fire();
		});
	}

	@Test
	void refusedRequestsAnswerTheLocalizedError() throws Exception {
		// An unknown key usage in the selector is refused with 500 before any dialog opens.
		JsonObject answer = json(TestService.post("/getsigner", "{\"selector\":{\"keyUsages\":[\"signEverything\"]}}"), 500);
		assertEquals("failed", answer.get("status").getAsString());
		assertEquals(text("error.request.unsupported-keyusage-filter"), answer.get("reasonText").getAsString());

		String valid = signRequest(first, "SHA256", null, "content".getBytes(StandardCharsets.UTF_8));
		String other = signRequest(first, "SHA256", null, "other content".getBytes(StandardCharsets.UTF_8));
		// Swaps only the signedContents array for one made over other content, so the server
		// signature no longer matches the content sent.
		String forged = valid.replaceFirst("\"signedContents\":\\[\"[^\"]*\"", other.substring(other.indexOf("\"signedContents\":[\""), other.indexOf("\"],\"contents\"") + 1));
		assertNotEquals(valid, forged);
		answer = json(TestService.post("/sign", forged), 500);
		assertEquals(text("error.request.signature-not-valid"), answer.get("reasonText").getAsString());

		X509Certificate untrusted = TestService.signingCertificate("CN=page.example", serverKeys);
		// It has the same page key and name but is self-signed, so it does not lead to the trusted
		// CA.
		String unanchored = valid.replace(TestService.b64(serverCertificate.getEncoded()), TestService.b64(untrusted.getEncoded()));
		answer = json(TestService.post("/sign", unanchored), 500);
		assertEquals(text("error.request.certificate-not-valid"), answer.get("reasonText").getAsString());

		// a certificate whose key is not in the file gets no signature
		CompletableFuture<HttpResponse<String>> response = TestService.post("/sign",
				signRequest(TestService.signingCertificate("CN=Elsewhere", serverKeys), "SHA256", null, "content".getBytes(StandardCharsets.UTF_8)));
		// The password is still asked for; the failure comes afterwards, because the file holds no
		// key for this certificate.
		password(PASSWORD);
		assertEquals("failed", json(response, 500).get("status").getAsString());
	}

	@Test
	void canceledDialogsAnswerTheLocalizedError() throws Exception {
		CompletableFuture<HttpResponse<String>> response = TestService.post("/sign",
				signRequest(first, "SHA256", "hash", "a content longer than twenty characters".getBytes(StandardCharsets.UTF_8)));
		Scene confirm = TestService.awaitDialog("#cancelBtn");
		// Cancelling the confirmation ends the request with the hash-not-confirmed text.
		TestService.act(confirm, s -> TestService.<Button>node(s, "#cancelBtn").fire());
		assertEquals(text("error.hash-not-confirmed"), json(response, 500).get("reasonText").getAsString());

		response = TestService.post("/getsigner", "{}");
		// Closing the password window is answered as a user cancel.
		TestService.close(TestService.awaitDialog("#passwordFld"));
		assertEquals(text("error.user-canceled"), json(response, 500).get("reasonText").getAsString());

		response = TestService.post("/sign", withoutSigner(signRequest(first, "SHA256", null, "content".getBytes(StandardCharsets.UTF_8))));
		password(PASSWORD);
		// Closing the chooser after the password is entered also answers user-canceled.
		TestService.close(TestService.awaitDialog("#listView"));
		assertEquals(text("error.user-canceled"), json(response, 500).get("reasonText").getAsString());
	}
}
