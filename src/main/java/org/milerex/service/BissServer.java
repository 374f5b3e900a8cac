/*
 * Serves HTTP on the loopback address. The constructor binds a plain socket on 53951, or, given an
 * "ssl" parameter, a TLS socket on the first free port of four, using the key pair from a bundled
 * PKCS12 store. Each incoming request becomes a SignatureTask on a single-thread executor, so
 * requests are handled one at a time in arrival order. server and connection are static, so
 * closeServer stops whichever instance opened last and must only run after one was constructed.
 */
package org.milerex.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.milerex.exceptions.ServiceException;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * The Class BissServer.
 */
public class BissServer implements Container {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(BissServer.class.getName());

	/** The Constant PIN. */
	private static final char[] PIN = "1234".toCharArray();

	/** The Constant ports available. */
	private static final int[] availablePorts = { 53952, 53953, 53954, 53955 };

	/** The executor. */
	private final Executor executor = Executors.newSingleThreadExecutor();

	/** The server. */
	private static Server server;

	/** The connection. */
	private static Connection connection;

	/**
	 * Instantiates a new BISS server.
	 *
	 * @param parameters
	 *            the parameters
	 */
	public BissServer(List<String> parameters) {

		openConnection(parameters);
	}

	/**
	 * Opens the connection.
	 *
	 * @param parameters
	 *            the parameters
	 */
	private void openConnection(List<String> parameters) {

		try {

			server = new ContainerServer(this);
			connection = new SocketConnection(server);

			// NOTE: allow only localhost connections
			InetAddress inetAddress = InetAddress.getByName("127.0.0.1");

			if (parameters.contains("ssl")) {

				SocketAddress address = new InetSocketAddress(inetAddress, getFirstAvailable(availablePorts));
				SSLContext sslContext = createSSLContext();
				connection.connect(address, sslContext);

			} else {

				SocketAddress address = new InetSocketAddress(inetAddress, 53951);
				connection.connect(address);
			}

			LOGGER.info("Server Started");

		} catch (IOException | ServiceException e) {

			// Setup failures are only logged; the constructor still returns normally, with no
			// socket listening.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Creates the SSL context.
	 *
	 * @return the SSL context
	 * @throws ServiceException
	 *             the service exception
	 */
	private SSLContext createSSLContext() throws ServiceException {

		try (InputStream inputStream = BissServer.class.getResourceAsStream("localhost.pfx")) {

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The same PIN opens the store and, below, its private key.
			keyStore.load(inputStream, PIN);

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, PIN);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers select the platform default; the key managers present the
			// bundled certificate to connecting clients.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

			SSLSocketFactory socketFactory = sslContext.getSocketFactory();

			// Also changes the default socket factory for every HttpsURLConnection opened later in
			// this process.
			HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

			return sslContext;

		} catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyManagementException | CertificateException | IOException e) {

			LOGGER.error(e.getMessage());
			throw new ServiceException(e);
		}
	}

	/**
	 * Gets the first port nobody is listening on.
	 *
	 * @param ports
	 *            the ports
	 * @return the first available
	 */
	private int getFirstAvailable(int[] ports) {
		int firstAvailable = 0;

		// A port where a connection succeeds is skipped, and the first one that refuses wins:
		// 53952 answering and 53953 refusing gives 53953. If all four answer, 0 is returned, which
		// InetSocketAddress treats as a system-chosen free port.
		for (int port : ports) {
			try (Socket s = new Socket("localhost", port)) {

			} catch (IOException ex) {
				firstAvailable = port;
				break;
			}
		}

		return firstAvailable;
	}

	/**
	 * Closes the Server.
	 */
	public static void closeServer() {

		try {
			connection.close();
			server.stop();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void handle(Request request, Response response) {

		// The hash code serves only as a per-request session id handed to the task.
		int sessionID = request.hashCode();

		SignatureTask signatureTask = new SignatureTask(request, response, sessionID);

		// One worker thread, so a slow signature delays every request queued behind it.
		executor.execute(signatureTask);
	}
}
