/*
 * Starts the application once in this JVM and lets tests act as both web page and user. start runs
 * the application's main on a daemon thread and polls until HTTP answers and the settings window
 * shows. All later calls share the fixed local URL and one HttpClient. post is asynchronous, so a
 * test can drive the dialogs a request opens while it waits. onFx runs code on the JavaFX thread
 * and waits for the result, and the window helpers build on it. The certificate, key store and
 * signature helpers make test credentials.
 */
package org.milerex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.milerex.service.Application;

/**
 * Starts the program in this JVM once (as its main does), and talks to it as a web page and a
 * user would: HTTP requests, and the dialogs it opens driven through JavaFX.
 */
public final class TestService {

	public static final String URL = "http://127.0.0.1:53951";
	public static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/**
	 * Set under the synchronized start, so every test class that calls start shares one running
	 * application.
	 */
	private static boolean started;

	private TestService() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		Thread thread = new Thread(() -> Application.main(new String[0]), "application");
		// Daemon, so this thread does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		// A failed call sleeps 100 ms before the next try, while a 200 answer with no window yet
		// retries at once. After 300 tries start gives up with IllegalStateException.
		for (int i = 0; i < 300; i++) {
			try {
				if (get("/status").statusCode() == 200 && mainWindow() != null) {
					return;
				}
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the service did not start");
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(URL + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static CompletableFuture<HttpResponse<String>> post(String path, String json) {
		// The 90-second timeout bounds how long a request may wait while its dialogs are being
		// answered.
		return CLIENT.sendAsync(HttpRequest.newBuilder(URI.create(URL + path)).timeout(Duration.ofSeconds(90))
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static <T> T onFx(java.util.concurrent.Callable<T> call) throws Exception {
		// Queues the callable on the JavaFX thread and blocks up to 20 seconds for its result. An
		// exception thrown by the callable comes back wrapped in ExecutionException. Called from
		// the JavaFX thread itself, it would block the thread that must run the task and end in
		// TimeoutException.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/** The showing windows whose scene holds a node for the CSS selector. */
	public static List<Scene> findWindows(String selector) throws Exception {
		return onFx(() -> {
			List<Scene> scenes = new ArrayList<>();
			// Window.getWindows is JavaFX state, which is why this scan runs inside onFx.
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window.getScene() != null && window.getScene().lookup(selector) != null) {
					scenes.add(window.getScene());
				}
			}
			return scenes;
		});
	}

	/** The settings window's scene, or null before it shows. */
	public static Scene mainWindow() throws Exception {
		return onFx(() -> {
			for (Window window : Window.getWindows()) {
				// Only a Stage with this exact title that is currently showing counts as the
				// settings window.
				if (window instanceof Stage && "BISS".equals(((Stage) window).getTitle()) && window.isShowing()) {
					return window.getScene();
				}
			}
			return null;
		});
	}

	/** Waits for a dialog holding the selector's node. */
	public static Scene awaitDialog(String selector) throws Exception {
		// Polls 200 times 100 ms apart, about 20 seconds plus the lookups. When several windows
		// match, the first scene found is returned.
		for (int i = 0; i < 200; i++) {
			List<Scene> scenes = findWindows(selector);
			if (!scenes.isEmpty()) {
				return scenes.get(0);
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog with " + selector);
	}

	public static <T extends Node> T node(Scene scene, String selector) {
		@SuppressWarnings("unchecked")
		T node = (T) scene.lookup(selector);
		return node;
	}

	/** Runs an action on the dialog's nodes on the JavaFX thread, then waits for it to close. */
	public static void act(Scene scene, Consumer<Scene> action) throws Exception {
		onFx(() -> {
			action.accept(scene);
			return null;
		});
	}

	/** Types the text into the dialog's field and presses its button. */
	public static void enter(Scene scene, String field, String text, String button) throws Exception {
		act(scene, s -> {
			((TextInputControl) s.lookup(field)).setText(text);
			((Button) s.lookup(button)).fire();
		});
	}

	public static void close(Scene scene) throws Exception {
		act(scene, s -> ((Stage) s.getWindow()).close());
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for the subject's key, signed by the issuer's key (self-signed when both are the same). */
	public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca, int keyUsage) throws Exception {
		long now = System.currentTimeMillis();
		// The serial adds a random offset below 1000 to a clock-based value, so certificates made
		// in the same millisecond rarely share one. It never goes negative. Validity runs from one
		// hour back to 365 days ahead.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now % 1000000007L + (long) (Math.random() * 1000)),
				new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), new X500Name(subject), key);
		// Both extensions are marked critical.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static X509Certificate signingCertificate(String subject, KeyPair keyPair) throws Exception {
		return certificate(subject, keyPair.getPublic(), subject, keyPair.getPrivate(), false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
	}

	public static File store(File file, String type, char[] password, Object... aliasKeyCert) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		// load(null, null) creates an empty store before any entries are set.
		keyStore.load(null, null);
		// Arguments come in triples of alias, private key or null, and certificate. A null key
		// stores a trusted-certificate entry; otherwise a key entry is stored with a
		// one-certificate chain under the store password. A length not divisible by three throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < aliasKeyCert.length; i += 3) {
			X509Certificate certificate = (X509Certificate) aliasKeyCert[i + 2];
			if (aliasKeyCert[i + 1] == null) {
				keyStore.setCertificateEntry((String) aliasKeyCert[i], certificate);
			} else {
				keyStore.setKeyEntry((String) aliasKeyCert[i], (PrivateKey) aliasKeyCert[i + 1], password, new X509Certificate[] { certificate });
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password);
		}
		return file;
	}

	public static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static boolean verifies(String algorithm, PublicKey key, byte[] data, String signatureB64) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(data);
		// The signature is passed in base64 and decoded here; a mismatch returns false rather than
		// throwing.
		return signature.verify(Base64.getDecoder().decode(signatureB64));
	}
}
