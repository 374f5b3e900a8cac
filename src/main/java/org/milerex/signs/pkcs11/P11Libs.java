package org.milerex.signs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.milerex.enums.ATR;
import org.milerex.enums.OS;
import org.milerex.enums.Vendor;
import org.milerex.util.Util;

/**
 * Maps card ATRs and vendors to PKCS#11 library paths and to the digest and sign algorithms used
 * with each vendor.
 */
public class P11Libs {

	private static final Logger LOGGER = Logger.getLogger(P11Libs.class.getName());

	/**
	 * Resolved once at class load from the JVM working directory, so bundled libraries are looked
	 * up under p11_libs relative to where the process started.
	 */
	private static final String MAIN_DIR = System.getProperty("user.dir") + "/p11_libs/";

	/**
	 * Returns the vendor library based on provided card ATR
	 * 
	 * @param atr atr of the card
	 * @return library of the card vendor (Gemalto, Cryptovision, etc), "vm"
	 *         for a Microsoft/VMware card or null if the ATR is unknown
	 */
	public String getLibrary(String atr) {
		// Gemalto
		if (atr.equalsIgnoreCase(ATR.GEMALTO1.getValue()) || atr.equalsIgnoreCase(ATR.GEMALTO2.getValue()))
			return getVendorLib(Vendor.GEMALTO);
		// Cryptovision
		else if (atr.equalsIgnoreCase(ATR.CRYPTOVISION.getValue()) || atr.equalsIgnoreCase(ATR.SIEMENS.getValue()))
			return getVendorLib(Vendor.CRYPTOVISION);
		else if (atr.equalsIgnoreCase(ATR.MICROSOFT_VMWARE.getValue()))
			return "vm";
		else
			return null;
	}
	
	/**
	 * Unlike getLibrary, the Microsoft/VMware ATR and unknown ATRs add nothing here. Both Gemalto
	 * ATRs give the same path, so the set holds it once. An empty input gives an empty set.
	 */
	public Set<String> getLibraries(Set<String> atrs) {
		Set<String> libraries = new HashSet<>();

		for (String atr : atrs) {
			// Gemalto
			if (atr.equalsIgnoreCase(ATR.GEMALTO1.getValue()) || atr.equalsIgnoreCase(ATR.GEMALTO2.getValue()))
				libraries.add(getVendorLib(Vendor.GEMALTO));
			// Cryptovision
			else if (atr.equalsIgnoreCase(ATR.CRYPTOVISION.getValue()) || atr.equalsIgnoreCase(ATR.SIEMENS.getValue()))
				libraries.add(getVendorLib(Vendor.CRYPTOVISION));
		}

		return libraries;
	}

	/**
	 * Returns vendor library that is used to sign document.
	 * 
	 * @param vendor enum vendor type that contain all predefined vendors
	 * @return full path of used library
	 */
	public String getVendorLib(Vendor vendor) {
		String vendorLib;
		// checking which vendor
		switch (vendor) {
		case GEMALTO:
			vendorLib = "idprimepkcs11";
			break;
		case CRYPTOVISION:
			vendorLib = "cvP11";
			break;
		case SIEMENS:
			vendorLib = "cvP11";
			break;
		case CHARISMATHICS:
			vendorLib = "cmP11";
			break;
		// An unknown vendor leaves an empty base name, and the OS step below still wraps it in the
		// directory and extension.
		default:
			vendorLib = "";
			break;
		}

		// checking operation system
		switch (Util.getOS()) {
		case WINDOWS:
			vendorLib = MAIN_DIR + vendorLib + ".dll";
			LOGGER.info("Main dir: " + MAIN_DIR);
			break;
		case LINUX:
			// On Linux, Gemalto loads a system-installed library from a fixed path instead of the
			// bundled directory. The case-insensitive match lets "idprimepkcs11" hit it.
			// Cryptovision on Linux gives MAIN_DIR + "libcvP11.so".
			if(vendorLib.equalsIgnoreCase("IDPrimePKCS11")) {
				vendorLib = "/lib/libIDPrimePKCS11.so.10";
			}else {
				vendorLib = MAIN_DIR + "lib" + vendorLib + ".so";
			}
			LOGGER.info("Main dir: " + MAIN_DIR);
			break;
		case MAC:
			vendorLib = MAIN_DIR + "lib" + vendorLib + ".dylib";
			LOGGER.info("Main dir: " + MAIN_DIR);
			break;
		// On any other OS the bare base name is returned, with no directory or extension.
		default:
			break;
		}
		return vendorLib;
	}

	/**
	 * Returns the digest algorithm based on used PKCS11 vendor
	 * 
	 * @param vendor specific vendor(Gemalto, Cryptovision, etc)
	 * @return digest algorithm
	 */
	public String getDigestAlgorithm(Vendor vendor) {
		switch (vendor) {
		case GEMALTO:
			return "SHA256";
		case CRYPTOVISION:
			return "SHA256";
		case SIEMENS:
			return "SHA1";
		case CHARISMATHICS:
			return "SHA1";
		default:
			return null;
		}
	}

	/**
	 * Returns the sign algorithm based on used PKCS11 vendor
	 * 
	 * @param vendor specific vendor(Gemalto, Cryptovision, etc)
	 * @return specific sign algorithm for corresponding vendor
	 */
	public Long getSignAlg(Vendor vendor) {
		// These are PKCS#11 mechanism codes. Keep them matched per vendor with getDigestAlgorithm
		// and getSignAlgString.
		switch (vendor) {
		case GEMALTO:
			return PKCS11Constants.CKM_SHA256_RSA_PKCS;
		case CRYPTOVISION:
			return PKCS11Constants.CKM_SHA256_RSA_PKCS;
		case SIEMENS:
			return PKCS11Constants.CKM_SHA1_RSA_PKCS;
		case CHARISMATHICS:
			return PKCS11Constants.CKM_SHA1_RSA_PKCS;
		default:
			return null;
		}
	}

	public String getSignAlgString(Vendor vendor) {
		switch (vendor) {
		case GEMALTO:
			return "SHA256withRSA";
		case CRYPTOVISION:
			return "SHA256withRSA";
		case SIEMENS:
			return "SHA1withRSA";
		case CHARISMATHICS:
			return "SHA1withRSA";
		default:
			return null;
		}
	}
}
