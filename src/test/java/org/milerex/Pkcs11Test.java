/*
 * Drives /getsigner and /sign end to end with the PKCS#11 API against a SoftHSM2 library,
 * answering the program's chooser and PIN dialogs from the test. Setup reuses Pkcs12Test's trust
 * store and service start, then switches the configuration to PKCS11. Tests run in declared order.
 * chooseCard and pin wait for a dialog, check it and press its button. card runs a shell script
 * that removes or inserts the card.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.milerex.configuration.Configuration;
import org.milerex.enums.SignAPI;
import org.milerex.javafx.CertData;

import com.google.gson.JsonObject;

/**
 * /getsigner and /sign with the card: pcscd's virtual reader with the card stand-in, and SoftHSM2
 * as its PKCS#11 library (stubs/card.sh).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11Test {

	static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	static X509Certificate card;

	@BeforeAll
	static void setUp() throws Exception {
		// This must come first: it installs the trust store, starts the service and sets PKCS12,
		// which the next two lines then override.
		Pkcs12Test.setUp();
		Configuration.setSignAPI(SignAPI.PKCS11);
		Configuration.setPkcs11LibPath(LIBRARY);
		// The card's certificate is used to find its row in the chooser and to verify the
		// signatures.
		card = RenewTest.tokenCertificate();
	}

	static void chooseCard() throws Exception {
		TestService.act(TestService.awaitDialog("#listView"), s -> {
			ListView<String> list = TestService.node(s, "#listView");
			List<String> rows = list.getItems();
			// The loop keeps the last matching row. index stays -1 when no row starts with the
			// card's serial, and the assertion then prints all rows.
			int index = -1;
			for (int i = 0; i < rows.size(); i++) {
				index = rows.get(i).startsWith("[ " + card.getSerialNumber() + " - ") ? i : index;
			}
			assertTrue(index >= 0, rows.toString());
			list.getSelectionModel().select(index);
			TestService.<Button>node(s, "#selectBtn").fire();
		});
	}

	/** Enters the PIN in the card's PIN dialog, after checking what it shows. */
	static Scene pin(String pin, boolean wrongBefore) throws Exception {
		Scene scene = TestService.awaitDialog("#table");
		TestService.act(scene, s -> {
			@SuppressWarnings("unchecked")
			TableView<CertData> table = (TableView<CertData>) s.lookup("#table");
			// The PIN dialog's table shows the card's serial in its first row and the holder name
			// in its second.
			assertEquals(card.getSerialNumber().toString(), table.getItems().get(0).fieldValueProperty().get());
			assertEquals("Card Holder", table.getItems().get(1).fieldValueProperty().get());
			// The wrong-PIN label is empty on the first prompt and shows the localized text after
			// a rejected PIN.
			assertEquals(wrongBefore ? Pkcs12Test.text("wrong_pin_text") : "", TestService.<Label>node(s, "#wrongPinLabel").getText());
		});
		TestService.enter(scene, "#passwordFld", pin, "#getPinBtn");
		return scene;
	}

	/** First in this service, so the first /sign comes before any /getsigner, as after a restart. */
	@Test
	@Order(1)
	void signFirstThenGetSignerAndSignInOneService() throws Exception {
		byte[] one = "first document".getBytes(StandardCharsets.UTF_8);
		byte[] two = "second document".getBytes(StandardCharsets.UTF_8);
		// Round 0 signs straight away. Round 1 first asks /getsigner and picks the card, then
		// signs again in the same service.
		for (int round = 0; round < 2; round++) {
			CompletableFuture<HttpResponse<String>> response;
			if (round == 1) {
				response = TestService.post("/getsigner", "{}");
				chooseCard();
				JsonObject answer = Pkcs12Test.json(response, 200);
				assertEquals(TestService.b64(card.getEncoded()), answer.getAsJsonArray("chain").get(0).getAsString());
			}

			response = TestService.post("/sign", Pkcs12Test.signRequest(card, "SHA256", null, one, two));
			if (round == 0) {
				// Only round 0 enters a wrong PIN first, so its second prompt expects the
				// wrong-PIN label. Round 1 still opens a PIN dialog, so the PIN is asked again for
				// the next request.
				pin("0000", false);
			}
			pin("1234", round == 0);
			JsonObject answer = Pkcs12Test.json(response, 200);
			assertEquals(2, answer.getAsJsonArray("signatures").size());
			// Signatures come back in content order, and each is checked against its own document
			// with the card's public key.
			assertTrue(TestService.verifies("SHA256withRSA", card.getPublicKey(), one, answer.getAsJsonArray("signatures").get(0).getAsString()));
			assertTrue(TestService.verifies("SHA256withRSA", card.getPublicKey(), two, answer.getAsJsonArray("signatures").get(1).getAsString()));
		}
	}

	@Test
	void closedPinDialogAndMissingCardAnswerErrors() throws Exception {
		CompletableFuture<HttpResponse<String>> response = TestService.post("/getsigner", "{}");
		chooseCard();
		Pkcs12Test.json(response, 200);
		response = TestService.post("/sign", Pkcs12Test.signRequest(card, "SHA256", null, "content".getBytes(StandardCharsets.UTF_8)));
		TestService.close(TestService.awaitDialog("#table"));
		// Closing the PIN dialog ends the request with status 500 and the localized close text.
		assertEquals(Pkcs12Test.text("pin.on.close.event"), Pkcs12Test.json(response, 500).get("reasonText").getAsString());

		// the third wrong PIN ends the request: nothing is signed with a rejected PIN
		response = TestService.post("/sign", Pkcs12Test.signRequest(card, "SHA256", null, "content".getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < 3; i++) {
			// The first prompt has an empty wrong-PIN label and the next two show it. The third
			// rejection ends the request with 500.
			pin("0000", i > 0);
		}
		assertEquals(Pkcs12Test.text("wrong_pin_text"), Pkcs12Test.json(response, 500).get("reasonText").getAsString());

		// With the card removed, listing finds no certificates. The finally block puts the card
		// back so the following tests still find it.
		card("remove");
		try {
			JsonObject answer = Pkcs12Test.json(TestService.post("/getsigner", "{}"), 500);
			assertEquals(Pkcs12Test.text("error.no-certs-found"), answer.get("reasonText").getAsString());
		} finally {
			card("insert");
		}
	}

	static void card(String command) throws Exception {
		Process process = new ProcessBuilder("bash", "../../stubs/card.sh", command).inheritIO().start();
		// A non-zero exit from the script fails the test.
		assertEquals(0, process.waitFor());
	}
}
