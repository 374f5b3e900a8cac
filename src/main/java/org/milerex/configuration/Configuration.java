/*
 * Holds the program's settings in an XML properties file in the working directory, plus the
 * language bundle they select, as static state shared by all callers. A static initializer runs
 * the private constructor once on first use. That constructor writes defaults if the file is
 * missing, then loads the file and the matching locale bundle. Each setter updates the in-memory
 * properties and at once rewrites the whole file through saveProperties.
 */
package org.milerex.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.milerex.enums.SignAPI;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	
	private static final String SIGN_API = "signAPI";
	private static final String PKCS11_PATH = "pkcs11Path";
	private static final String PFX_PATH = "pfxPath";
	private static final String OS_STARTED = "osStarted";
	private static final String LANGUAGE = "language";
	private static final String VERSION = "2.18";
	private static final String SETTING_FILE = System.getProperty("user.dir") + "/Settings.xml";
	private static ResourceBundle langResource;
	private static Properties properties;

	static {
		// The instance is discarded; the constructor only fills the static fields.
		new Configuration();
	}

	private Configuration() {
		File file = new File(SETTING_FILE);
		properties = new Properties();
		// First run only: the defaults are PKCS11 signing, empty library paths, language "bg" and
		// osStarted true, stored as UTF-16 XML.
		if (!file.exists()) {
			try {
				if (file.createNewFile()) {
					try(FileOutputStream outputStream = new FileOutputStream(file);) {
						properties.setProperty(SIGN_API, SignAPI.PKCS11.toString());
						properties.setProperty(PFX_PATH, "");
						properties.setProperty(PKCS11_PATH, "");
						properties.setProperty(LANGUAGE, "bg");
						properties.setProperty(OS_STARTED, "true");
						properties.storeToXML(outputStream, "", "UTF-16");
						outputStream.flush();
					}
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		
		// Runs whether or not the defaults were just written, so a freshly created file is read
		// back like an existing one.
		try(FileInputStream fis = new FileInputStream(file);){
			properties.loadFromXML(fis);
			String lang = properties.getProperty(LANGUAGE);
			// The bundle is a resource beside this class named after the stored code, e.g.
			// language "bg" loads locale_bg.properties, read as UTF-8.
			try(InputStream in = Configuration.class.getResourceAsStream("locale_"+ lang + ".properties");){
				langResource = new PropertyResourceBundle(new InputStreamReader(in, "UTF-8"));
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
		}
	}
	
	public static String getVersion() {
		return VERSION;
	}
	
	public static boolean isOsStarted() {
		return Boolean.valueOf(properties.getProperty(OS_STARTED));
	}
	
	public static void setOsStarted(boolean start) {
		properties.setProperty(OS_STARTED, String.valueOf(start));
		saveProperties();
	}
	
	public static String getLanguage() {
		return properties.getProperty(LANGUAGE);
	}
	
	public static void setLanguage(String language) {
		properties.setProperty(LANGUAGE, language);
		// Same bundle lookup as the constructor; the new code is set first, so it is still saved
		// when reading the bundle throws an IOException.
		try(InputStream in = Configuration.class.getResourceAsStream("locale_"+ language + ".properties");){
			langResource = new PropertyResourceBundle(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
		}
		Configuration.saveProperties();
	}
	
	public static ResourceBundle getLangResource() {
		return langResource;
	}
	
	/**
	 * Maps the stored text back by constant name; a value that is not MSCAPI, PKCS11 or PKCS12 is
	 * logged and gives null.
	 */
	public static SignAPI getSignAPI() {
		try {
			return SignAPI.valueOf(properties.getProperty(SIGN_API));
		} catch (IllegalArgumentException e) {
			LOGGER.error(e.getMessage(),e);
			return null;
		}
	}

	public static void setSignAPI(SignAPI signAPI) {
		properties.setProperty(SIGN_API, signAPI.toString());
		saveProperties();
	}

	public static String getPfxPath() {
		// Empty is reported as null, the inverse of setPfxPath storing null as an empty string.
		if(properties.getProperty(PFX_PATH).equalsIgnoreCase("")) return null;
		return properties.getProperty(PFX_PATH);
	}
	
	public static void setPfxPath(String pfxPath) {
		if (pfxPath != null) {
			properties.setProperty(PFX_PATH, pfxPath);
		}else {
			properties.setProperty(PFX_PATH, "");
		}
		saveProperties();
	}
	
	public static String getLibPath(String atr) {
		return properties.getProperty(atr);
	}
	
	public static void setLibPath(String atr, String libPath) {
		properties.setProperty(atr, libPath);
		saveProperties();
	}

	public static void setPkcs11LibPath(String libPath) {
		if(libPath != null) {
			properties.setProperty(PKCS11_PATH, libPath);
		}else {
			properties.setProperty(PKCS11_PATH, "");
		}
		saveProperties();
	}

	public static String getPkcs11Path() {
		return properties.getProperty(PKCS11_PATH);
	}

	/**
	 * Overwrites the file with all current properties; write errors are only logged, so callers
	 * cannot tell whether the save succeeded.
	 */
	public static void saveProperties() {
		try {
			try(FileOutputStream fos = new FileOutputStream(new File(SETTING_FILE));){
				properties.storeToXML(fos, "", "UTF-16");
				fos.flush();
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
		}
	}
}
