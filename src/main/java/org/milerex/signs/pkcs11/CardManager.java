/*
 * Finds a smart-card token through a PKCS#11 module, using the IAIK wrapper, by one of the
 * certificates it stores. On that token it reads certificates, checks PINs, signs raw data, builds
 * PKCS#7 signed data and PKCS#10 requests, generates RSA key pairs, and swaps certificates and
 * keys during renewal or rekeying. A loadToken call must come first: it loads a module, walks
 * slots that hold a token and are not the virtual card, and stores the module and token in fields
 * that the later methods open their sessions on. Each operation opens its own serial session and
 * logs in with the caller's PIN when it needs private objects, writes or a PIN check. Keys are
 * located by the RSA modulus of a certificate, and certificates by their DER encoding. Library
 * paths come from getLibs, which maps the ATRs of present cards to libraries and falls back to a
 * configured path or a file chooser.
 */
package org.milerex.signs.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.OS;
import org.milerex.exceptions.SignApiException;
import org.milerex.util.Util;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.pkcs10.PKCS10;
import sun.security.pkcs10.PKCS10Attributes;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class CardManager {

	private static final Logger LOGGER = Logger.getLogger(CardManager.class.getName());

	/**
	 * Slots and terminals whose description or name contains this text are skipped in every slot
	 * and terminal loop below, so the virtual card never matches.
	 */
	private static final String MICROSOFT_VIRTUAL_SMART_CARD = "Microsoft Virtual Smart Card";

	/**
	 * Compared with TokenException messages: the first two mark failures that the slot loops treat
	 * as harmless and do not log, and the third marks a sign mechanism the token rejects.
	 */
	private static final String CKR_TOKEN_NOT_RECOGNIZED = "CKR_TOKEN_NOT_RECOGNIZED";
	private static final String CKR_CRYPTOKI_ALREADY_INITIALIZED = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
	private static final String CKR_MECHANISM_INVALID = "CKR_MECHANISM_INVALID";

	/**
	 * Module set by the latest loadToken, getCertificates or getCertToken call; getLibrary uses
	 * its own local module and leaves this one alone.
	 */
	private Module module;
	/**
	 * Token that the session methods open on; it stays null until a loadToken call finds the
	 * certificate, and methods such as sign dereference it without a check.
	 */
	private Token token;


	/**
	 * Initializes the module with default arguments and swallows the two harmless codes, so a
	 * library already initialized earlier in the process can be reused; any other failure is only
	 * logged, not thrown.
	 */
	private void initializeModule(Module module) {
		try {
			module.initialize(null);
		} catch (TokenException e) {
			if (!e.getMessage().equalsIgnoreCase(CKR_TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
				LOGGER.error(e.getMessage());
			}
		}
	}

	/**
	 * Finds the first present slot whose token stores the given certificate byte for byte and
	 * keeps that token; the search stops there, so later slots are never opened.
	 */
	public void loadToken(String library, X509Certificate certificate) throws SignApiException {
		try {
			module = Module.getInstance(library);
			initializeModule(module);
			Slot[] slots = module.getSlotList(true);
			for (Slot slot : slots) {
				// getSlotList(true) returns only slots with a token present; the description test
				// drops the virtual card.
				if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD) && slot.getToken() != null) {
					Session session = slot.getToken().openSession(true, false, null, null);

					// Template with only CKA_VALUE set, so the token matches the certificate
					// object whose DER encoding equals this certificate's.
					X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
					certTemplate.getValue().setByteArrayValue(certificate.getEncoded());

					session.findObjectsInit(certTemplate);
					// At most one match is asked for; findObjectsFinal has to end the search
					// before the session is closed or another search starts.
					iaik.pkcs.pkcs11.objects.PKCS11Object[] foundedObjects = session.findObjects(1);
					session.findObjectsFinal();
					session.closeSession();
					if (foundedObjects.length == 1) {
						this.token = slot.getToken();
						return;
					}
				}
			}
		} catch (IOException | TokenException | CertificateEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			// An already-initialized error is tolerated and falls through to the check below; any
			// other failure becomes a SignApiException carrying the cause.
			if (!e.getMessage().equals(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
				throw new SignApiException(e);
			}
		}

		// The field is not cleared at the start, so a token kept from an earlier successful call
		// also passes this check.
		if (this.token == null) {
			throw new SignApiException("error.token-not-found");
		}
	}

	/**
	 * Searches every present slot of every library. Unlike the single-library overload, it never
	 * stops early and raises no error when nothing matches, so the last matching slot wins and the
	 * token field keeps its prior value if none does.
	 */
	public void loadToken(Set<String> libraries, X509Certificate certificate) throws SignApiException {
		for (String library : libraries) {
			try {
				module = Module.getInstance(library);
				initializeModule(module);
				Slot[] slots = module.getSlotList(true);
				for (Slot slot : slots) {
					if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD) && slot.getToken() != null) {
						getCertToken(certificate, module, slot);
					}
				}
			} catch (IOException | TokenException e) {
				LOGGER.error(e.getMessage(), e);
				if (!e.getMessage().equals(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
					throw new SignApiException(e);
				}
			}
		}
	}

	/**
	 * Opens a read-only session on the slot, looks for the certificate by its encoding and, on a
	 * hit, records both the module and the token. Failures are logged, except the two harmless
	 * codes, and never thrown, so the caller keeps scanning.
	 */
	private void getCertToken(X509Certificate certificate, Module mod, Slot slot) {
		try {
			Session session = slot.getToken().openSession(true, false, null, null);

			X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
			certTemplate.getValue().setByteArrayValue(certificate.getEncoded());

			session.findObjectsInit(certTemplate);
			iaik.pkcs.pkcs11.objects.PKCS11Object[] foundedObjects = session.findObjects(1);
			session.findObjectsFinal();
			session.closeSession();
			if (foundedObjects.length == 1) {
				this.module = mod;
				this.token = slot.getToken();
			}
		} catch (TokenException | CertificateEncodingException e) {
			if (!e.getMessage().equalsIgnoreCase(CKR_TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Each library stays initialized after reading. Failures of one library are logged and the rest
	 * still run, but a certificate that fails to parse aborts the whole call.
	 */
	public Set<X509Certificate> getCertificates(Set<String> libraries) throws SignApiException {
		// A HashSet, and certificate equality compares encodings, so a card reachable through two
		// libraries adds each certificate once.
		Set<X509Certificate> result = new HashSet<>();

		for (String library : libraries) {
			try {
				module = Module.getInstance(library);
				initializeModule(module);
				Slot[] slots = module.getSlotList(true);
				for (Slot slot : slots) {
					if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD) && slot.getToken() != null) {
						getCerts(result, slot);
					}
				}
			} catch (IOException | TokenException e) {
				// Only the message is logged, and the loop moves on to the next library, leaving
				// the set with whatever earlier libraries added.
				LOGGER.error(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Adds up to ten certificates from one slot into the shared result set; token errors other
	 * than the two harmless codes are logged, and the slot is then skipped.
	 */
	private void getCerts(Set<X509Certificate> result, Slot slot) throws SignApiException {
		try {
			Session session = slot.getToken().openSession(true, false, null, null);
			// An untouched certificate template matches every X.509 public key certificate object
			// visible without login.
			X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
			session.findObjectsInit(certTemplate);
			// The search returns at most ten objects, so certificates beyond the tenth on a slot
			// are not read.
			iaik.pkcs.pkcs11.objects.PKCS11Object[] objects = session.findObjects(10);

			for (iaik.pkcs.pkcs11.objects.PKCS11Object object : objects) {
				X509Certificate certificate = getCertificate(object);
				result.add(certificate);
			}
			session.findObjectsFinal();

			session.closeSession();
		} catch (TokenException e) {
			if (!e.getMessage().equalsIgnoreCase(CKR_TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The module stays initialized: the JDK initializes a PKCS#11 library once per process, and a
	 * finalized one cannot be used again in this process.
	 */
	public void closeToken() {
	}

	/**
	 * Tests the PIN by a user login and logout. A success returns an empty string, and a failure
	 * returns the token exception's message.
	 */
	public String authenticateSignCheck(char[] pin) {
		try {
			Session session = this.token.openSession(true, false, null, null);
			session.login(true, pin);
			session.logout();
			session.closeSession();
			return "";
		} catch (TokenException e) {
			LOGGER.error(e.getMessage());
			return e.getMessage();
		}
	}

	/**
	 * Same PIN test as authenticateSignCheck, reduced to true on a successful login and false on
	 * any TokenException.
	 */
	public boolean authenticateCheck(char[] pin) {
		try {
			Session session = this.token.openSession(true, false, null, null);
			session.login(true, pin);
			session.logout();
			session.closeSession();
			return true;
		} catch (TokenException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Parses the CKA_VALUE of a token certificate object as DER X.509; the cast means any other
	 * object type fails with ClassCastException rather than SignApiException.
	 */
	public X509Certificate getCertificate(iaik.pkcs.pkcs11.objects.PKCS11Object object) throws SignApiException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream is =  new ByteArrayInputStream(((X509PublicKeyCertificate) object).getValue().getByteArrayValue());
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(is);
			is.close();
			return certificate;
		} catch (CertificateException | IOException e) {
			LOGGER.error(e.getMessage());
			throw new SignApiException(e);
		}
	}

	/**
	 * Reads the ATR of each card that sits in a reader, skipping the virtual card; any
	 * CardException, from listing or from connecting, aborts the whole call.
	 */
	public Set<String> getActiveATRs() throws SignApiException {
		Set<String> activeATRs = new HashSet<>();
		try {
			for (CardTerminal terminal : getTerminals()) {

				if (terminal.getName().contains(MICROSOFT_VIRTUAL_SMART_CARD)) {
					continue;
				}

				// The wildcard lets the reader pick any protocol; disconnect(false) then releases
				// the card without resetting it.
				Card card = terminal.connect("*");
				byte[] atrBytes = card.getATR().getBytes();
				String atrString = Util.bytesToString(atrBytes);
				card.disconnect(false);

				activeATRs.add(atrString);
			}
			return activeATRs;
		} catch (CardException e) {
			LOGGER.error(e.getMessage());
			throw new SignApiException(e);
		}
	}

	/**
	 * Lists only terminals that report a card present, so empty readers never reach connect.
	 */
	private List<CardTerminal> getTerminals() throws SignApiException {
		try {
			TerminalFactory terminalFactory = TerminalFactory.getDefault();
			CardTerminals terminals = terminalFactory.terminals();
			return terminals.list(CardTerminals.State.CARD_PRESENT);
		} catch (CardException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e);
		}
	}

	/**
	 * Signs raw data with a hash-and-sign mechanism, so the token hashes dataToSign itself and the
	 * caller passes the data, not a digest. An unknown hashAlg yields mechanism -1L, which is
	 * passed to the token as it is.
	 */
	public byte[] sign(byte[] dataToSign, X509Certificate certificate, String hashAlg, char[] pin) throws SignApiException {
		Session session = null;
		byte[] signature = null;
		long signAlg =  getSignAlg(hashAlg);
		try {
			session = this.token.openSession(true, false, null, null);

			session.login(true, pin);
			LOGGER.info("sign alg" + signAlg);
			LOGGER.info("Mechanism.get(signAlg)" + Mechanism.get(signAlg));
			// The private key is found inside this logged-in session by the certificate's modulus,
			// because private objects are only visible after login.
			session.signInit(Mechanism.get(signAlg), getPrivateKey(session, certificate));
			signature = session.sign(dataToSign);
		} catch (TokenException e) {
			// A rejected mechanism and any other error are rethrown; the two harmless codes are
			// swallowed, and the method then returns null.
			if (e.getMessage().equalsIgnoreCase(CKR_MECHANISM_INVALID)) {
				LOGGER.error("Invalid hash mechanism:" + Mechanism.get(signAlg));
				throw new SignApiException(e);
			}
			else if (!e.getMessage().equalsIgnoreCase(CKR_TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
				LOGGER.error(e.getMessage(), e);
				throw new SignApiException(e);
			}
		} finally {
			// Logout and close run on every path once the session exists; a logout failure, such
			// as after a failed login, is only logged.
			if (session != null) {
				try {
					session.logout();
					session.closeSession();
				} catch (TokenException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		return signature;
	}

	/**
	 * Replaces the certificate object that matches oldCertificate with one holding newCertificate,
	 * on the same key pair. The SignApiException from the not-found check is not caught below and
	 * reaches the caller unchanged.
	 */
	public void renewCertificate(X509Certificate oldCertificate, X509Certificate newCertificate, char[] pin) throws SignApiException {
		try {
			// Read-write session, needed for destroyObject and createObject.
			Session session = this.token.openSession(true, true, null, null);

			X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
			certTemplate.getValue().setByteArrayValue(oldCertificate.getEncoded());

			session.findObjectsInit(certTemplate);
			iaik.pkcs.pkcs11.objects.PKCS11Object[] foundedCertificates = session.findObjects(1);
			session.findObjectsFinal();

			if (foundedCertificates.length != 1) {
				LOGGER.error("Old certificate was not found");
				throw new SignApiException("error.renew.cert-not-found");
			}

			iaik.pkcs.pkcs11.objects.PKCS11Object certObject = foundedCertificates[0];

			X509PublicKeyCertificate oldCertObject = (X509PublicKeyCertificate) certObject;
			X509PublicKeyCertificate newObject = new X509PublicKeyCertificate();

			// A token object persists after the session ends, and CKA_PRIVATE false keeps it
			// readable without login, which is how getCertificates reads it.
			newObject.getToken().setBooleanValue(true);
			newObject.getPrivate().setBooleanValue(false);

			// Label and CKA_ID are copied from the old object, so the new certificate keeps the
			// identifiers that tie it to its key pair.
			newObject.getLabel().setCharArrayValue(oldCertObject.getLabel().getCharArrayValue());
			newObject.getId().setByteArrayValue(oldCertObject.getId().getByteArrayValue());

			newObject.getSubject().setByteArrayValue(newCertificate.getSubjectX500Principal().getEncoded());
			newObject.getIssuer().setByteArrayValue(newCertificate.getIssuerX500Principal().getEncoded());
			// toByteArray gives the signed two's-complement form, so serial 128 is stored as the
			// two bytes 00 80.
			newObject.getSerialNumber().setByteArrayValue(newCertificate.getSerialNumber().toByteArray());
			newObject.getValue().setByteArrayValue(newCertificate.getEncoded());

			// Login comes only now, just before the writes, because the search above needs no
			// private objects.
			session.login(true, pin);

			session.destroyObject(certObject);
			LOGGER.info("Old certificate destroyed");
			session.createObject(newObject);
			LOGGER.info("New certificate created");
			session.logout();

			session.closeSession();
			closeToken();

		} catch (TokenException | CertificateEncodingException e) {
			LOGGER.info(e.getMessage());
			throw new SignApiException("error.renew.failed", e);
		}

	}

	/**
	 * Installs newCertificate for a key pair that is already on the token, then removes the old
	 * certificate and the old key pair. The new public key must already exist, found by the new
	 * certificate's modulus, and its label and ID name the new certificate object.
	 */
	public void rekeyCertificate(X509Certificate oldCertificate, X509Certificate newCertificate, char[] pin) throws SignApiException {
		try {
			Session session = this.token.openSession(true, true, null, null);

			RSAPublicKey newRSAPublicKey = (RSAPublicKey) newCertificate.getPublicKey();
			// A 2048-bit modulus has its top bit set, so BigInteger.toByteArray yields 257 bytes
			// with a leading zero; this conversion gives the 256 unsigned bytes that CKA_MODULUS
			// holds, so the template can match.
			byte[] newKeysModulus = iaik.pkcs.pkcs11.Util.unsignedBigIntergerToByteArray(newRSAPublicKey.getModulus());
			iaik.pkcs.pkcs11.objects.RSAPublicKey rsaIaikPublicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
			rsaIaikPublicKeyTemplate.getModulus().setByteArrayValue(newKeysModulus);
			session.findObjectsInit(rsaIaikPublicKeyTemplate);
			iaik.pkcs.pkcs11.objects.PKCS11Object newPublicKeyObject = session.findObjects(1)[0];
			session.findObjectsFinal();

			iaik.pkcs.pkcs11.objects.RSAPublicKey foundedNewPubKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) newPublicKeyObject;

			X509PublicKeyCertificate newCertObject = new X509PublicKeyCertificate();
			newCertObject.getToken().setBooleanValue(true);
			newCertObject.getPrivate().setBooleanValue(false);
			newCertObject.getLabel().setCharArrayValue(foundedNewPubKey.getLabel().getCharArrayValue());
			newCertObject.getId().setByteArrayValue(foundedNewPubKey.getId().getByteArrayValue());
			newCertObject.getSubject().setByteArrayValue(newCertificate.getSubjectX500Principal().getEncoded());
			newCertObject.getIssuer().setByteArrayValue(newCertificate.getIssuerX500Principal().getEncoded());
			newCertObject.getSerialNumber().setByteArrayValue(newCertificate.getSerialNumber().toByteArray());
			newCertObject.getValue().setByteArrayValue(newCertificate.getEncoded());

			// The new certificate is created before anything old is destroyed.
			session.login(true, pin);
			session.createObject(newCertObject);
			LOGGER.info("New certificate created");

			X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
			certTemplate.getValue().setByteArrayValue(oldCertificate.getEncoded());
			session.findObjectsInit(certTemplate);
			iaik.pkcs.pkcs11.objects.PKCS11Object[] foundedCertificates = session.findObjects(1);
			session.findObjectsFinal();

			if (foundedCertificates.length != 1) {
				throw new SignApiException("error.rekey.cert-not-found");
			}
			iaik.pkcs.pkcs11.objects.PKCS11Object certForDestroy = foundedCertificates[0];

			// The old object is parsed before it is destroyed, so its modulus can still be read to
			// find the old keys.
			X509Certificate certificate = getCertificate(certForDestroy);
			session.destroyObject(certForDestroy);
			LOGGER.info("Old certificate destroyed");

			RSAPublicKey rsaPublicKeyInterface;
			rsaPublicKeyInterface = (RSAPublicKey) certificate.getPublicKey();
			byte[] modulus = iaik.pkcs.pkcs11.Util.unsignedBigIntergerToByteArray(rsaPublicKeyInterface.getModulus());


			iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
			rsaPublicKey.getModulus().setByteArrayValue(modulus);
			session.findObjectsInit(rsaPublicKey);
			iaik.pkcs.pkcs11.objects.PKCS11Object pubKeyForDestroy = session.findObjects(1)[0];
			session.findObjectsFinal();
			session.destroyObject(pubKeyForDestroy);
			LOGGER.info("Old public key destroyed");


			// The old private key is matched by the same modulus, and this search works because
			// the session is still logged in.
			RSAPrivateKey rsaPrivateKey = new RSAPrivateKey();
			rsaPrivateKey.getModulus().setByteArrayValue(modulus);
			session.findObjectsInit(rsaPrivateKey);
			iaik.pkcs.pkcs11.objects.PKCS11Object privKeyForDestroy = session.findObjects(1)[0];
			session.findObjectsFinal();
			session.destroyObject(privKeyForDestroy);
			LOGGER.info("Old private key destroyed");


			session.logout();
			session.closeSession();
			closeToken();
		} catch (TokenException | CertificateException e) {
			LOGGER.error(e.getMessage());
			throw new SignApiException("error.rekey.failed", e);
		}
	}

	/**
	 * Opens its own session, logs in, finds the private key whose modulus matches the
	 * certificate's RSA key, and logs out and closes the session before returning the object.
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin) throws SignApiException {
		try {
			Session session = this.token.openSession(true, false, null, null);
			RSAPublicKey rsaPublicKeyInterface;
			rsaPublicKeyInterface = (RSAPublicKey) certificate.getPublicKey();
			byte[] modulus = iaik.pkcs.pkcs11.Util.unsignedBigIntergerToByteArray(rsaPublicKeyInterface.getModulus());

			RSAPrivateKey rsaPrivateKey = new RSAPrivateKey();
			rsaPrivateKey.getModulus().setByteArrayValue(modulus);

			session.login(true, pin);
			session.findObjectsInit(rsaPrivateKey);
			PrivateKey privateKey = (PrivateKey) session.findObjects(1)[0];
			session.findObjectsFinal();

			session.logout();
			session.closeSession();

			return privateKey;
		} catch (TokenException e) {
			throw new SignApiException(e.getMessage(), e);
		}
	}

	/**
	 * Expects a session already logged in as user, since private key objects are hidden otherwise;
	 * the certificate's key must be RSA or the cast fails.
	 */
	private PrivateKey getPrivateKey(Session session, X509Certificate certificate) throws SignApiException {
		RSAPublicKey rsaPublicKeyInterface;
		rsaPublicKeyInterface = (RSAPublicKey) certificate.getPublicKey();
		byte[] modulus = iaik.pkcs.pkcs11.Util.unsignedBigIntergerToByteArray(rsaPublicKeyInterface.getModulus());

		RSAPrivateKey rsaPrivateKey = new RSAPrivateKey();
		rsaPrivateKey.getModulus().setByteArrayValue(modulus);
		try {
			session.findObjectsInit(rsaPrivateKey);
			PrivateKey privateKey = (PrivateKey) session.findObjects(1)[0];
			session.findObjectsFinal();
			return privateKey;
		} catch (TokenException e) {
			throw new SignApiException(e.getMessage(), e);
		}
	}

	/**
	 * Maps exact, case-sensitive names to the PKCS#11 hash-with-RSA-PKCS#1 mechanisms: SHA256
	 * gives CKM_SHA256_RSA_PKCS, while sha256 or SHA-256 fall through to -1L.
	 */
	public long getSignAlg(String hashAlg) {
		switch (hashAlg) {
			case "SHA256":
				return PKCS11Constants.CKM_SHA256_RSA_PKCS;
			case "SHA384":
				return PKCS11Constants.CKM_SHA384_RSA_PKCS;
			case "SHA512":
				return PKCS11Constants.CKM_SHA512_RSA_PKCS;
			case "SHA1":
				return PKCS11Constants.CKM_SHA1_RSA_PKCS;
		}

		return -1L;
	}

	/**
	 * Returns the first library whose present tokens hold the certificate, or null. Unlike the
	 * other lookups, it calls initialize directly, so a library already initialized in this
	 * process throws, is logged and is skipped.
	 */
	public String getLibrary(Set<String> libraries, X509Certificate certificate) {
		for (String library : libraries) {
			try {
				Module mod = Module.getInstance(library);
				mod.initialize(null);
				Slot[] slots = mod.getSlotList(true);
				for (Slot slot : slots) {
					if (slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD)) {
						continue;
					}
					Session session = slot.getToken().openSession(true, false, null, null);

					X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
					certTemplate.getValue().setByteArrayValue(certificate.getEncoded());

					session.findObjectsInit(certTemplate);
					iaik.pkcs.pkcs11.objects.PKCS11Object[] foundedObjects = session.findObjects(1);
					iaik.pkcs.pkcs11.objects.PKCS11Object object = foundedObjects.length > 0 ? foundedObjects[0] : null;

					session.findObjectsFinal();

					session.closeSession();
					if (object != null) {
						// The module is finalized before returning, both on a match and after all
						// its slots are checked.
						mod.finalize(null);
						return library;
					}
				}
				mod.finalize(null);
			} catch (IOException | TokenException | CertificateEncodingException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Returns the token's serial number, reformatted when its first character is a control
	 * character.
	 */
	public String getCardSerialN() throws SignApiException {
		try {
			String cardSN = this.token.getTokenInfo().getSerialNumber();
			if (cardSN.toCharArray().length > 0 && cardSN.toCharArray()[0] < 0x20) { // a leading control character hints at raw binary data
			    // ISO-8859-1 maps each character from 0 to 255 to one byte of the same value, so
			    // the hex digits reflect the characters exactly as the token reported them.
			    return Util.binToHex(cardSN.getBytes("ISO-8859-1")).substring(2, 18).toUpperCase(); //extract serial number hex digits from decoded bytes
            }
			return this.token.getTokenInfo().getSerialNumber();
		} catch (TokenException | UnsupportedEncodingException e) {
			throw new SignApiException(e.getMessage(), e);
		}
	}

	/**
	 * Builds DER PKCS#7 signed data with the content attached and one signer. The token signs the
	 * DER encoding of the authenticated attributes, not the content; the content is bound through
	 * the message digest attribute, computed here in Java with digestAlg.
	 */
	public byte[] signPKCS7(X509Certificate certificate, byte[] toSignContent, String digestAlg, long signAlg, char[] pin) throws SignApiException {
		try {
			AlgorithmId algorithmId = AlgorithmId.get(digestAlg);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			AlgorithmId[] digestAlgorithmIds = {algorithmId};
			// The attributes are content type data, the current time and the content digest; one
			// object is both signed and embedded in SignerInfo, so the signed and the embedded
			// bytes match.
			PKCS9Attribute[] authenticatedAttributeList = new PKCS9Attribute[]{
					new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
					new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, getDigest(toSignContent, digestAlg))
			};
			PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(authenticatedAttributeList);

			// SIGN
			Session session = this.token.openSession(true, false, null, null);
			session.login(true, pin);

			// Verifiers hash the attributes with digestAlg, so signAlg should be the hash-and-sign
			// mechanism for the same hash, such as CKM_SHA256_RSA_PKCS with SHA-256.
			session.signInit(Mechanism.get(signAlg), getPrivateKey(session, certificate));
			byte[] encodedAttributes = authenticatedAttributes.getDerEncoding();
			session.signUpdate(encodedAttributes, 0, encodedAttributes.length);
			byte[] signedAttributes = session.signFinal(0);

			session.logout();
			session.closeSession();

			// The content is wrapped as an OCTET STRING of type data, which makes the signature
			// attached.
			ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, toSignContent));
			X509Certificate[] certificates = {certificate};

			BigInteger serial = certificate.getSerialNumber();
			// The signer is identified by issuer name and serial number, and the null last
			// argument means no unauthenticated attributes.
			SignerInfo signerInfo = new SignerInfo(
					new X500Name(certificate.getIssuerDN().getName()),
					serial,
					algorithmId,
					authenticatedAttributes,
					new AlgorithmId(AlgorithmId.RSAEncryption_oid),
					signedAttributes,
					null);

			SignerInfo[] signerInfos = {signerInfo};
			PKCS7 pkcs7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos);
			pkcs7.encodeSignedData(byteArrayOutputStream);
			return byteArrayOutputStream.toByteArray();
		} catch (IOException | NoSuchAlgorithmException | TokenException e) {
			LOGGER.error(e.getMessage());
			LOGGER.error("Signing pkcs7 failed : ", e);
			throw new SignApiException("error.pkcs7.create-failed", e);
		}
	}

	/**
	 * Builds a DER PKCS#10 request for a key pair named by a label derived from the certificate,
	 * reusing the pair if it is already on the token and generating it otherwise. The request info
	 * is signed on the token with signAlg, while signAlgStr names the same algorithm for the
	 * encoded AlgorithmIdentifier.
	 */
	public byte[] generatePKCS10(X509Certificate certificate, long signAlg, String signAlgStr, char[] pin) throws SignApiException {
		try {
			String newLabel = getEncodedLabel(certificate);
			KeyPair keyPair = getKeyPair(newLabel, pin);
			if (keyPair == null) {
				keyPair = generateKeyPair(newLabel, pin);
				LOGGER.info("New keypair generated");
			} else {
				LOGGER.info("Keypair already generated");
			}

			/* create key factory */
			iaik.pkcs.pkcs11.objects.RSAPublicKey specificRsaPubKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyPair.getPublicKey();
			// BigInteger(1, ...) reads the unsigned token bytes as positive; a modulus whose top
			// bit is set would otherwise become negative.
			java.security.spec.RSAPublicKeySpec rsaPublicKeySpec = new java.security.spec.RSAPublicKeySpec(
					new BigInteger(1, specificRsaPubKey.getModulus().getByteArrayValue()),
					new BigInteger(1, specificRsaPubKey.getPublicExponent().getByteArrayValue()));
			java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
			java.security.interfaces.RSAPublicKey javaRsaPublicKey = (java.security.interfaces.RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);

			// The PKCS10 object only supplies an empty attribute set and the encoded public key
			// info.
			PKCS10 pkcs10 = new PKCS10(javaRsaPublicKey);

			PKCS10Attributes attributeSet = pkcs10.getAttributes();
			PublicKey subjectPublicKeyInfo = pkcs10.getSubjectPublicKeyInfo();
			// The subject CN joins the manufacturer ID, the token serial and the current date as
			// day-month-year, trimmed of the blank padding that token info fields carry.
			X500Name subject = new X500Name("CN=" + this.token.getTokenInfo().getManufacturerID().trim() + " " + this.token.getTokenInfo().getSerialNumber().trim() + " " + new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()) + ", O=Example Trust Provider, emailAddress=office@trust.example, C=BG");

			DerOutputStream derOutputStream = new DerOutputStream();
			// CertificationRequestInfo fields, in order: version 0, subject, public key info and
			// attributes.
			derOutputStream.putInteger(BigInteger.ZERO);
			subject.encode(derOutputStream);
			derOutputStream.write(subjectPublicKeyInfo.getEncoded());
			attributeSet.encode(derOutputStream);

			// Wrap the request info into a sequence
			DerOutputStream outputStream = new DerOutputStream();
			outputStream.write(DerValue.tag_Sequence, derOutputStream);
			byte[] certificateRequestInfo = outputStream.toByteArray();

			// derOutputStream now holds the wrapped request info, so the algorithm and signature
			// below are appended after it at the same level.
			derOutputStream = outputStream;

			// SIGN
			Session session = this.token.openSession(true, false, null, null);

			session.login(true, pin);
			// A private key's handle may not outlive the login it was found in (SoftHSM2 drops it),
			// so the key is found again by its modulus in this session.
			RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
			privateKeyTemplate.getModulus().setByteArrayValue(specificRsaPubKey.getModulus().getByteArrayValue());
			session.findObjectsInit(privateKeyTemplate);
			PrivateKey privateKey = (PrivateKey) session.findObjects(1)[0];
			session.findObjectsFinal();
			session.signInit(Mechanism.get(signAlg), privateKey);
			byte[] signature = session.sign(certificateRequestInfo);
			session.logout();
			session.closeSession();

			// The algorithm named by signAlgStr, for example SHA256withRSA, is encoded as its
			// AlgorithmIdentifier, and the signature follows as a BIT STRING.
			AlgorithmId.get(Signature.getInstance(signAlgStr).getAlgorithm()).encode(derOutputStream);
			derOutputStream.putBitString(signature);

			// Wrap request info, algorithm and signature into the outer sequence
			outputStream = new DerOutputStream();
			outputStream.write(DerValue.tag_Sequence, derOutputStream);
			return outputStream.toByteArray();
		} catch (IOException | NoSuchAlgorithmException | TokenException | java.security.spec.InvalidKeySpecException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException("error.pkcs10.create-failed", e);
		}
	}

	/**
	 * Derives a key label that stays the same for one certificate: the issuer DN, serial and
	 * expiry text are joined, digested with SHA1 and hex encoded.
	 */
	public String getEncodedLabel(X509Certificate certificate) {
		String label = certificate.getIssuerDN().toString() + certificate.getSerialNumber().toString() + certificate.getNotAfter().toString();
		return Util.binToHex(Util.getDigest(label.getBytes(), "SHA1"));
	}

	/**
	 * Generates a persistent 2048-bit RSA pair on the token with CKA_ID and label both set to
	 * label, taking key usage flags from the first supported mechanism in the preference list.
	 */
	public KeyPair generateKeyPair(String label, char[] pin) throws SignApiException {
		try {
			Session session = this.token.openSession(true, true, null, null);
			MechanismInfo signatureMechanismInfo = null;
			// The set turns each preference test into a contains check against the token's
			// mechanism list.
			Set<Mechanism> supportedMechanisms = new HashSet<>(Arrays.asList(session.getToken().getMechanismList()));

			// preferred RSA mechanisms, in order of preference
			if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
				signatureMechanismInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));
			} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
				signatureMechanismInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509));
			} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
				signatureMechanismInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796));
			} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
				signatureMechanismInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP));
			} else
				throw new SignApiException("error.keypair.no-supported-mechanisms-found");

			iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
			RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();

			// Public exponent bytes 01 00 01, where the middle byte keeps Java's default zero.
			byte[] publicExponentBytes = new byte[3];
			publicExponentBytes[0] = 0x01;
			publicExponentBytes[2] = 0x01;

			rsaPublicKeyTemplate.getModulusBits().setLongValue(2048L);
			rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentBytes);
			rsaPublicKeyTemplate.getToken().setBooleanValue(true);
			rsaPublicKeyTemplate.getId().setByteArrayValue(label.getBytes());

			// Sensitive and private keep the key value out of reach and keep the object hidden
			// until login.
			rsaPrivateKeyTemplate.getSensitive().setBooleanValue(true);
			rsaPrivateKeyTemplate.getToken().setBooleanValue(true);
			rsaPrivateKeyTemplate.getPrivate().setBooleanValue(true);
			rsaPrivateKeyTemplate.getId().setByteArrayValue(label.getBytes());

			if (signatureMechanismInfo != null) {
				rsaPublicKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
				rsaPublicKeyTemplate.getVerify().setBooleanValue(signatureMechanismInfo.isVerify());
				rsaPublicKeyTemplate.getVerifyRecover().setBooleanValue(signatureMechanismInfo.isVerifyRecover());
				rsaPublicKeyTemplate.getEncrypt().setBooleanValue(signatureMechanismInfo.isEncrypt());
				rsaPublicKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
				rsaPublicKeyTemplate.getWrap().setBooleanValue(signatureMechanismInfo.isWrap());

				rsaPrivateKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
				rsaPrivateKeyTemplate.getSign().setBooleanValue(signatureMechanismInfo.isSign());
				rsaPrivateKeyTemplate.getSignRecover().setBooleanValue(signatureMechanismInfo.isSignRecover());
				rsaPrivateKeyTemplate.getDecrypt().setBooleanValue(signatureMechanismInfo.isDecrypt());
				rsaPrivateKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
				rsaPrivateKeyTemplate.getUnwrap().setBooleanValue(signatureMechanismInfo.isUnwrap());
			} else {
				rsaPrivateKeyTemplate.getSign().setBooleanValue(true);
				rsaPrivateKeyTemplate.getDecrypt().setBooleanValue(true);
				rsaPublicKeyTemplate.getVerify().setBooleanValue(true);
				rsaPublicKeyTemplate.getEncrypt().setBooleanValue(true);
			}

			// Class and key type are left out of both templates, so the key pair generation
			// mechanism decides them.
			rsaPublicKeyTemplate.getKeyType().setPresent(false);
			rsaPublicKeyTemplate.getObjectClass().setPresent(false);

			rsaPrivateKeyTemplate.getKeyType().setPresent(false);
			rsaPrivateKeyTemplate.getObjectClass().setPresent(false);

			// Login is needed to create private token objects.
			session.login(true, pin);

			KeyPair generatedKeyPair = session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), rsaPublicKeyTemplate, rsaPrivateKeyTemplate);

			session.logout();
			session.closeSession();

			return generatedKeyPair;
		} catch (TokenException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException("error.gen-keypair.gen-failed", e);
		}
	}

	/**
	 * Looks up the pair written by generateKeyPair by CKA_ID and label, both equal to label, and
	 * returns null when either half is missing.
	 */
	public KeyPair getKeyPair(String label, char[] pin) throws SignApiException {
		KeyPair keyPair = null;
		try {
			Session session = this.token.openSession(true, false, null, null);
			iaik.pkcs.pkcs11.objects.PublicKey publicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
			PrivateKey privateKey = new RSAPrivateKey();

			publicKey.getId().setByteArrayValue(label.getBytes());
			publicKey.getLabel().setCharArrayValue(label.toCharArray());

			privateKey.getId().setByteArrayValue(label.getBytes());
			privateKey.getLabel().setCharArrayValue(label.toCharArray());

			// The public key is searched before login, as public objects are visible without it;
			// only on a hit does the method log in to fetch the private half.
			session.findObjectsInit(publicKey);
			iaik.pkcs.pkcs11.objects.PKCS11Object[] sessionObjects = session.findObjects(1);
			session.findObjectsFinal();
			if (sessionObjects.length == 1) {
				publicKey = (iaik.pkcs.pkcs11.objects.PublicKey) sessionObjects[0];
				session.login(true, pin);
				session.findObjectsInit(privateKey);
				sessionObjects = session.findObjects(1);
				session.findObjectsFinal();
				session.logout();
				if (sessionObjects.length == 1) {
					privateKey = (PrivateKey) sessionObjects[0];
					keyPair = new KeyPair(publicKey, privateKey);
				}
			}
			session.closeSession();
			return keyPair;
		} catch (TokenException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException("error.keypair.gen-failed", e);
		}
	}

	/**
	 * Hashes data with a JCA algorithm name such as SHA-256; an unknown name becomes a
	 * SignApiException.
	 */
	private byte[] getDigest(byte[] data, String algorithm) throws SignApiException {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.update(data);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(e.getMessage(), e);
			throw new SignApiException(e.getMessage(), e);
		}

		return messageDigest.digest();
	}




	/**
	 * Collects one library path per distinct ATR of the present cards, and the set removes
	 * duplicates when several cards share a library. If reading the ATRs fails, the result is
	 * empty.
	 */
	public Set<String> getLibs() {
		Set<String> libraries = new HashSet<>();
		Set<String> activeATRs = null;
		try {
			activeATRs = getActiveATRs();
		} catch (SignApiException e) {
			LOGGER.error(e.getMessage(), e);
		}

		P11Libs p11Libs = new P11Libs();

		if (activeATRs != null) {
			for (String atr : activeATRs) {
				// A mapped library equal to vm is skipped.
				String library = p11Libs.getLibrary(atr);
				if (library != null) {
					if (!library.equals("vm")) {
						libraries.add(library);
					}
				} else {
					// For an ATR with no mapping, the configured path is used, and the user is
					// asked to pick a file only when none is configured.
					String path = Configuration.getPkcs11Path();
					if (path != null && !path.equalsIgnoreCase("")) {
						libraries.add(path);
					} else {
						String chosenLib = fileChooserFrame();
						if (chosenLib != null) {
							libraries.add(chosenLib);
						} else {
							LOGGER.error("Choosing library for ATR : " + atr + " canceled by user.");
						}
					}
				}
			}
		}
		return libraries;
	}

	/**
	 * Asks the user for a library file, filtered to the platform's shared library extension, and
	 * stores the choice in configuration; returns null when the dialog is cancelled or the chooser
	 * cannot be built.
	 */
	private String fileChooserFrame() {
		String filePath = null;
		FileFilter fileFilter;
		if (Util.getOS() == OS.WINDOWS) {
			fileFilter = new FileNameExtensionFilter("dll file", "dll");
		} else if (Util.getOS() == OS.MAC) {
			fileFilter = new FileNameExtensionFilter("dylib file", "dylib");
		} else {
			fileFilter = new FileNameExtensionFilter("so file", "so");
		}
		JFileChooser fileChooser = null;
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		try {
			// The system look and feel is set only while the chooser is built, so the dialog looks
			// native and the rest of the UI keeps the previous look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			fileChooser = new JFileChooser();
			UIManager.setLookAndFeel(previousLF);
		} catch (IllegalAccessException | UnsupportedLookAndFeelException | InstantiationException
				| ClassNotFoundException e) {
			LOGGER.error(e.getMessage());
		}
		if (fileChooser != null) {
			fileChooser.setDialogTitle(Configuration.getLangResource().getString("choose_library"));// specify the title of the dialog
			fileChooser.setApproveButtonText(Configuration.getLangResource().getString("javafx.button.select")); //choose an approve button name
			fileChooser.setCurrentDirectory(new File(System.getProperty("user.home") + "/Desktop")); //starting location
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileFilter(fileFilter);
			// An always-on-top parent frame keeps the modal dialog above other windows, and the
			// frame is disposed once the dialog closes.
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			if (fileChooser.showOpenDialog(jFrame) == JFileChooser.APPROVE_OPTION) { // open the file selection dialog
				filePath = fileChooser.getSelectedFile().getAbsolutePath();
				Configuration.setPkcs11LibPath(filePath);
			}
			jFrame.dispose();
		}
		return filePath;
	}
}
