/*
 * Reads certificates from a PKCS#12 file the user picks, and signs data with the private key that
 * matches a given certificate. The file password comes from a PIN dialog. Both getCertificates and
 * sign first call chooseKeyStore, which blocks the calling thread until a JavaFX file chooser has
 * stored a path in Configuration. A null path there is reported as a user cancel. After a
 * successful load the path is written back to Configuration, so later calls skip the chooser while
 * both a path and a sign API are set.
 */
package org.milerex.signs.pkcs12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.exceptions.SignApiException;
import org.milerex.javafx.PfxPINHandler;
import org.milerex.models.Selector;
import org.milerex.signs.SignatureAPI;
import org.milerex.util.CertUtils;

public class PKCS12 extends SignatureAPI {
	
	private static final Logger LOGGER = Logger.getLogger(PKCS12.class.getName());

	@Override
	public Set<X509Certificate> getCertificates(Selector selector, boolean getValidCerts) throws SignApiException {
		// Blocks until a path is chosen, unless one is already stored along with a sign API.
		chooseKeyStore();

		Set<X509Certificate> certificates = new HashSet<>();

		String keyStorePath = Configuration.getPfxPath();

		if (keyStorePath == null) {
			throw new SignApiException("error.user-canceled");
		}

		try {
			// initializing security
			Provider p = Security.getProvider("SunJSSE");

			KeyStore keyStore = KeyStore.getInstance("PKCS12", p);
			FileInputStream fis = new FileInputStream(keyStorePath);

			// The store is first read with no password. If the first alias then yields no
			// certificate, it is reloaded below with a password the user enters.
			keyStore.load(fis, null);

			Enumeration<String> keystoreAliases = keyStore.aliases();

			// An empty store returns an empty set, before validity or selector filtering.
			if (!keystoreAliases.hasMoreElements()) {
				return certificates;
			}

			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keystoreAliases.nextElement());

			if (certificate == null) {
				final PfxPINHandler pinHandler = new PfxPINHandler();

				char[] password;
				while (true) {
					password = null;
					try {
						// When the dialog is closed, getPin gives null and toCharArray throws;
						// that is turned into a cancel.
						password = pinHandler.getPin().toCharArray();
					} catch (NullPointerException e) {
						throw new SignApiException("error.user-canceled");
					}
					// A fresh stream is opened for each attempt, because the previous load has
					// read the old one.
					fis = new FileInputStream(keyStorePath);
					try {
						keyStore.load(fis, password);
						keystoreAliases = keyStore.aliases();
						Configuration.setPfxPath(keyStorePath);
						break;
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						pinHandler.setValidPin(false);
					}
				}
			}

			while (keystoreAliases.hasMoreElements()) {
				certificates.add((X509Certificate) keyStore.getCertificate(keystoreAliases.nextElement()));
			}

			if(getValidCerts) {
				certificates = CertUtils.getValidCertificates(certificates);
			}

			certificates = filterCertificates(certificates, selector);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e);
		}

		return certificates;
	}

	@Override
	public byte[][] sign(byte[][] hashedData, X509Certificate certificate, String hashAlg) throws SignApiException {
		chooseKeyStore();

		String keyStorePath = Configuration.getPfxPath();

		// Filled inside the try; a failure there is thrown as SignApiException.
		byte[][] result = {};

		if (keyStorePath == null) {
			throw new SignApiException("error.user-canceled");
		}

		try {
			// initializing security
			Provider p = Security.getProvider("SunJSSE");

			KeyStore keyStore = KeyStore.getInstance("PKCS12", p);
			Enumeration<String> keystoreAliases = null;
			PrivateKey privateKey = null;
			String alias = "";
			char[] password = null;
			final PfxPINHandler pinHandler = new PfxPINHandler();

			FileInputStream fis = null;

			// Unlike getCertificates, this always asks for the password, because the private key
			// can only be recovered with it.
			while (true) {
				try {
					password = pinHandler.getPin().toCharArray();
				} catch (NullPointerException e) {
					throw new SignApiException("error.user-canceled");
				}
				fis = new FileInputStream(keyStorePath);
				try {
					keyStore.load(fis, password);
					keystoreAliases = keyStore.aliases();
					Configuration.setPfxPath(keyStorePath);
					break;
				} catch (CertificateException | IOException e) {
					LOGGER.error(e.getMessage(), e);
					pinHandler.setValidPin(false);
				}
			}

			// The key is read from the alias whose certificate's serial number equals the requested
			// certificate's.
			while (keystoreAliases != null && keystoreAliases.hasMoreElements() && privateKey == null) {
				alias = keystoreAliases.nextElement();
				X509Certificate foundedCert = (X509Certificate) keyStore.getCertificate(alias);
				if (foundedCert != null && foundedCert.getSerialNumber().equals(certificate.getSerialNumber())) {
					// The key entry is read with the same password that opened the store.
					privateKey = (PrivateKey) keyStore.getKey(alias, password);
				}
			}

			String signAlg = getSignatureAlg(hashAlg);
			result = new byte[hashedData.length][];

			// A new Signature is made for each element, so result[i] signs only hashedData[i]. The
			// withRSA algorithm digests those bytes itself as part of signing.
			for (int i = 0; i < hashedData.length; i++) {
				Signature signature = Signature.getInstance(signAlg);
				signature.initSign(privateKey);
				signature.update(hashedData[i]);
				result[i] = signature.sign();
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | SignatureException
				| UnrecoverableKeyException | FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e);
		}

		return result;
	}

	public String getSignatureAlg(String hashAlg) {
		// Maps a hash name to a JCA RSA signature name, for example SHA384 gives SHA384withRSA.
		// Matching is case-sensitive, so sha256 falls to the default and returns null.
		switch (hashAlg) {
		case "SHA1":
			return "SHA1withRSA";
		case "SHA256":
			return "SHA256withRSA";
		case "SHA384":
			return "SHA384withRSA";
		case "SHA512":
			return "SHA512withRSA";
		default:
			return null;
		}
	}

	public void chooseKeyStore() {

		// The chooser appears only when no path is stored or no sign API is configured.
		if (Configuration.getPfxPath() == null || Configuration.getSignAPI() == null) {

			// The dialog has to run on the JavaFX application thread; the caller waits below until
			// this task finishes.
			Platform.runLater(() -> {
				FileChooser fc = new FileChooser();
				fc.setTitle(Configuration.getLangResource().getString("select_pfx_file"));

				FileChooser.ExtensionFilter pfxFilter = new FileChooser.ExtensionFilter("PKCS12 files", "*.pfx", "*.p12");
				fc.getExtensionFilters().add(pfxFilter);

				// A 1x1, undecorated, always-on-top stage owns the dialog so it opens in front of
				// other windows.
				Stage pfxStage = new Stage();
				pfxStage.setAlwaysOnTop(true);
				pfxStage.setMaxHeight(1);
				pfxStage.setMaxWidth(1);
				pfxStage.setResizable(false);
				pfxStage.initStyle(StageStyle.UNDECORATED);
				pfxStage.show();
				File file = fc.showOpenDialog(pfxStage);

				if (file != null) {
					Configuration.setPfxPath(file.getAbsolutePath());
				} else {
					// Cancelling stores null, which both callers report as error.user-canceled.
					Configuration.setPfxPath(null);
				}

				pfxStage.close();

				// Wakes the thread waiting on the same class monitor below.
				synchronized (PKCS12.class) {
					PKCS12.class.notify();
				}
			});

			try {
				synchronized (PKCS12.class) {
					// Waits on PKCS12.class until the JavaFX task notifies. An interrupt is only
					// logged, and whatever path is stored at that moment is kept.
					PKCS12.class.wait();
				}
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}

		}
	}
}
