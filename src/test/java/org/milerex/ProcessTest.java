/*
 * Starts the application as a separate JVM in a folder of its own and checks it from outside over
 * HTTP and HTTPS. launch builds the java command from this test JVM's class path and sends the
 * child's combined output to out.txt in that folder. When settings text is given, launch first
 * writes it to Settings.xml there. await retries a request while the child is still starting.
 * Every test destroys the process in a finally block, so a failed assertion does not leave the
 * child running.
 */
package org.milerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The program started as its own process, as its start command does: closing, TLS and the
 * system-start argument.
 */
class ProcessTest {

	/** Starts the program in a new JVM working in its own folder, JavaFX on the module path. */
	static Process launch(String name, String settings, String... args) throws Exception {
		File dir = new File("process-" + name);
		dir.mkdirs();
		if (settings != null) {
			// Written as UTF-16 to match the encoding declared in the XML that settings produces.
			Files.write(new File(dir, "Settings.xml").toPath(), settings.getBytes(StandardCharsets.UTF_16));
		}
		List<String> modules = new ArrayList<>();
		List<String> classes = new ArrayList<>();
		// A class-path entry whose file name starts with "javafx-" goes to the module path. Every
		// other entry stays on the class path.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			(new File(entry).getName().startsWith("javafx-") ? modules : classes).add(entry);
		}
		// The child uses this JVM's own java binary, so it runs on the same runtime as the tests.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls,javafx.fxml",
				"--add-opens", "java.base/java.nio.charset=ALL-UNNAMED",
				"-cp", String.join(File.pathSeparator, classes), "org.milerex.service.Application"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	static String settings(boolean osStarted) {
		return "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"signAPI\">PKCS11</entry>\n<entry key=\"pfxPath\"></entry>\n<entry key=\"pkcs11Path\"></entry>\n"
				+ "<entry key=\"language\">en</entry>\n<entry key=\"osStarted\">" + osStarted + "</entry>\n</properties>\n";
	}

	static HttpResponse<String> await(HttpClient client, HttpRequest request) throws Exception {
		// Connection failures while the child starts are retried every 100 ms. Since i runs from 0
		// and the test is i > 300, there are 302 tries, about 30 seconds, before the last
		// IOException is rethrown.
		for (int i = 0; ; i++) {
			try {
				return client.send(request, HttpResponse.BodyHandlers.ofString());
			} catch (java.io.IOException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void closeAnswersAndEndsTheProcess() throws Exception {
		Process process = launch("close", null);
		try {
			HttpResponse<String> response = await(HttpClient.newHttpClient(),
					HttpRequest.newBuilder(URI.create("http://127.0.0.1:53951/close")).POST(HttpRequest.BodyPublishers.noBody()).build());
			assertEquals(200, response.statusCode());
			// waitFor returns false if the process is still alive after 20 seconds, which fails
			// the test.
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the process goes on");
		} finally {
			process.destroyForcibly();
		}
	}

	@Test
	void sslServesHttpsOnTheFirstFreePort() throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// The trust store is the localhost.pfx resource next to the server class, opened with
		// password 1234. Trusting it lets the client accept the certificates held in that bundled
		// store.
		try (InputStream in = org.milerex.service.BissServer.class.getResourceAsStream("localhost.pfx")) {
			trusted.load(in, "1234".toCharArray());
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		Process process = launch("ssl", null, "ssl");
		try {
			HttpResponse<String> response = await(HttpClient.newBuilder().sslContext(context).build(),
					HttpRequest.newBuilder(URI.create("https://localhost:53952/version")).build());
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("\"version\":\"2.18\""), response.body());
		} finally {
			// Waiting after destroyForcibly makes sure the child has ended before the test
			// returns.
			process.destroyForcibly().waitFor();
		}
	}

	@Test
	void startupExitsWhenNotStartedWithTheSystem() throws Exception {
		// With osStarted false in Settings.xml and the startup argument given, the child must exit
		// by itself with status 0 within 30 seconds.
		Process process = launch("startup", settings(false), "ssl", "startup");
		try {
			assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the process goes on");
			assertEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}
}
