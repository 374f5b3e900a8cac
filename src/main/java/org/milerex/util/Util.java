package org.milerex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javafx.scene.control.Alert;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.OS;
import org.milerex.exceptions.UtilException;

/**
 * Static helpers shared by the service, the sign APIs and the views.
 */
public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

	/**
	 * The AES key of the renewal page's encrypted fields.
	 */
	private static final byte[] RENEW_KEY = "M1l3r3xR3n3wK3y!".getBytes(StandardCharsets.US_ASCII);

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Util() {

	}

	public static OS getOS() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("win")) {
			return OS.WINDOWS;
		} else if (osName.contains("mac")) {
			return OS.MAC;
		}
		return OS.LINUX;
	}

	/**
	 * The language bundle's text for the key, or the key itself when the bundle has none.
	 */
	public static String getMessage(String key) {
		if (key == null || Configuration.getLangResource() == null) {
			return key;
		}
		try {
			return Configuration.getLangResource().getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Reads "key=value" lines; a line without '=' is skipped.
	 */
	public static Map<String, String> getMap(String text) {
		Map<String, String> map = new HashMap<>();
		for (String line : text.split("\\r?\\n")) {
			int index = line.indexOf('=');
			if (index > 0) {
				map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
		}
		return map;
	}

	/**
	 * Decrypts a Base64 AES/ECB/PKCS5Padding cipher text into UTF-8 text.
	 */
	public static String decrypt(String text) throws UtilException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RENEW_KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			LOGGER.error(e.getMessage());
			throw new UtilException(e);
		}
	}

	/**
	 * Upper-case hex without separators, the form of the ATR enum.
	 */
	public static String bytesToString(byte[] bytes) {
		return binToHex(bytes);
	}

	public static String binToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			result.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return result.toString();
	}

	public static byte[] getDigest(byte[] data, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(e.getMessage());
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] hexStringToByteArray(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * Call on the JavaFX application thread.
	 */
	public static void showMessage(String title, String text, Alert.AlertType type) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(text);
		alert.show();
	}
}
