/*
 * Checks the HTTP endpoints and the settings window of the application that TestService starts in
 * this JVM. The window test reaches controls by their position in the root GridPane and fires menu
 * items on the JavaFX thread. After each change it reads Settings.xml from the working directory
 * and checks the values written there.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milerex.configuration.Configuration;

/**
 * The service's plain requests and the settings window, in the program started in this JVM.
 */
class ServiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestService.start();
	}

	@Test
	void versionAndStatusAnswer() throws Exception {
		HttpResponse<String> version = TestService.get("/version");
		assertEquals(200, version.statusCode());
		assertTrue(version.body().contains("\"version\":\"2.18\""), version.body());
		HttpResponse<String> status = TestService.get("/status");
		assertEquals(200, status.statusCode());
		assertEquals("\"\"", status.body());
	}

	@Test
	void preflightAnswersWithCorsHeaders() throws Exception {
		// A CORS preflight: an OPTIONS request with an Origin header, which the answer must echo
		// in Access-Control-Allow-Origin.
		HttpResponse<String> response = TestService.CLIENT.send(HttpRequest.newBuilder(URI.create(TestService.URL + "/sign"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "https://page.example").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals("https://page.example", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("GET, POST", response.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
	}

	@Test
	void unknownPathAnswersBadType() throws Exception {
		HttpResponse<String> response = TestService.get("/nothing");
		assertEquals(400, response.statusCode());
		// The reason is the message key itself, not localized text.
		assertTrue(response.body().contains("\"reasonText\":\"error.request.bad-type\""), response.body());
	}

	@Test
	void windowChoicesAreWrittenToSettings() throws Exception {
		Scene scene = TestService.mainWindow();
		GridPane grid = (GridPane) scene.getRoot();
		// Controls are taken by index, so reordering the grid changes which controls these are.
		// Index 2 is the API menu, 3 the language menu, 6 the reset button, and 7 the button whose
		// text follows the language.
		MenuButton api = (MenuButton) grid.getChildren().get(2);
		MenuButton language = (MenuButton) grid.getChildren().get(3);
		Button reset = (Button) grid.getChildren().get(6);

		// A pfx path stored before switching to PKCS12 from the menu must not survive the switch;
		// the file must show an empty pfxPath.
		Configuration.setPfxPath("stored.pfx");
		fire(api.getItems().get(1));
		assertTrue(settings().contains("<entry key=\"signAPI\">PKCS12</entry>") && settings().contains("<entry key=\"pfxPath\"></entry>"), settings());
		fire(api.getItems().get(0));
		assertTrue(settings().contains("<entry key=\"signAPI\">PKCS11</entry>"), settings());

		fire(language.getItems().get(1));
		assertTrue(settings().contains("<entry key=\"language\">en</entry>"), settings());
		assertEquals("Exit", TestService.onFx(() -> ((Button) grid.getChildren().get(7)).getText()));
		fire(language.getItems().get(0));
		assertTrue(settings().contains("<entry key=\"language\">bg</entry>"), settings());

		// Both choices are moved away from their defaults first, so the reset that follows visibly
		// restores PKCS11, bg, osStarted true and an empty pfxPath.
		fire(language.getItems().get(1));
		fire(api.getItems().get(1));
		TestService.act(scene, s -> reset.fire());
		String defaults = settings();
		assertTrue(defaults.contains("<entry key=\"signAPI\">PKCS11</entry>") && defaults.contains("<entry key=\"language\">bg</entry>")
				&& defaults.contains("<entry key=\"osStarted\">true</entry>") && defaults.contains("<entry key=\"pfxPath\"></entry>"), defaults);
		// After the reset, button 7 must show its text in the restored language.
		assertEquals("Изход", TestService.onFx(() -> ((Button) grid.getChildren().get(7)).getText()));
	}

	private static void fire(MenuItem item) throws Exception {
		// Menu items must fire on the JavaFX thread. onFx also waits until the handler has
		// returned, so the file is already written when settings() reads it.
		TestService.onFx(() -> {
			item.fire();
			return null;
		});
	}

	private static String settings() throws Exception {
		// Read as UTF-16, the encoding in which Settings.xml is written.
		return new String(Files.readAllBytes(new File("Settings.xml").toPath()), StandardCharsets.UTF_16);
	}
}
