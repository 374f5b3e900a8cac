/*
 * Helpers for X.509 certificates used in signing: checking that a certificate can sign, reading
 * key usage, key identifiers and OCSP access data out of extensions, pulling attributes from
 * distinguished names, filtering certificates against a Selector, and building issuer chains.
 * Extension bytes are unwrapped with BouncyCastle. Names are read through either BouncyCastle
 * X500Name or javax.naming LdapName. Chain building depends on Util.getOS: the Windows path wraps
 * the certificate in a Crypt32 CERT_CONTEXT and walks the system CA and ROOT stores, the Mac path
 * walks the keychain by matching authority key ids to subject key ids, and the Linux path returns
 * the certificate alone. Every chain walk stops when isRoot says so. The remaining Crypt32 and
 * CryptUI wrappers open, search and display native certificate stores, and convert between
 * CERT_CONTEXT and X509Certificate. Every member is static, and the logger is the only shared
 * state.
 */
package org.milerex.util;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.milerex.enums.OS;
import org.milerex.exceptions.SignApiException;
import org.milerex.exceptions.UtilException;
import org.milerex.models.Selector;
import org.milerex.signs.mscapi.Crypt32;
import org.milerex.signs.mscapi.Crypto;
import org.milerex.signs.mscapi.Structures.CERT_CONTEXT;
import org.milerex.signs.mscapi.Structures.CRYPT_BIT_BLOB;
import org.milerex.signs.mscapi.User32;

public class CertUtils {

	private static final Logger LOGGER = Logger.getLogger(CertUtils.class.getName());
	
	/**
	 * Certificate type requested from CertificateFactory in getCertificate and certContextToX509.
	 */
	private static final String X_509 = "X.509";
	
	/**
	 * Private so this static-only helper is never instantiated.
	 */
	private CertUtils() {

	}
	
	/**
	 * Builds a new set holding only the certificates that pass isValidCertificate, and leaves the
	 * input untouched; an empty input gives an empty set. Each rejected certificate logs its
	 * reason through isValidCertificate.
	 */
	public static Set<X509Certificate> getValidCertificates(final Set<X509Certificate> certificates) {
		Set<X509Certificate> validCerts = new HashSet<>();
		for (X509Certificate certificate: certificates) {
			if (isValidCertificate(certificate)) {
				validCerts.add(certificate);
			}
		}
		return validCerts;
	}
	
	/**
	 * Uses the basic Base64 decoder, so the input must be bare Base64 without PEM headers or line
	 * breaks. The decoder's IllegalArgumentException is not caught here; only parse failures are
	 * wrapped in UtilException.
	 */
	public static X509Certificate getCertificate(final String base64Cert) throws UtilException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance(X_509);
			return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder()
					.decode(base64Cert)));
		} catch(CertificateException e) {
			LOGGER.error(e.getMessage());
			throw new UtilException(e);
		}
	}
	
	/**
	 * getBasicConstraints returns -1 for a non-CA certificate and a path length of zero or more
	 * for a CA, so the first test rejects CAs.
	 */
	public static boolean isValidCertificate(final X509Certificate certificate) {
		boolean result = false;
		// Not a CA, within its validity period and usable for digital signature
		if (certificate.getBasicConstraints() < 0 && checkPeriod(certificate) && checkKeyUsage(certificate)) {
			result = true;
		} else if (certificate.getBasicConstraints() >= 0) {
			LOGGER.error(new StringBuilder("Could not Sign with this certificate : ")
					.append(certificate.getSerialNumber().intValue()).toString());
		} else if (!checkPeriod(certificate)) {
			LOGGER.error(new StringBuilder("Certificate : ").append(certificate.getSerialNumber().intValue())
					.append(" is not yet valid or expired").toString());
		} else if (!checkKeyUsage(certificate)) {
			LOGGER.error(new StringBuilder("Certificate : ").append(certificate.getSerialNumber().intValue())
					.append(" does not have 'Digital Signature' in KeyUsage").toString());
		}
		LOGGER.info(new StringBuilder("is valid certificate? ").append(result).toString());
		return result;
	}
	
	/**
	 * Both comparisons are strict, so a clock reading equal to notBefore or notAfter to the
	 * millisecond counts as outside the period. The result depends on the local system clock.
	 */
	public static boolean checkPeriod(final X509Certificate certificate) {
		Date notBefore = certificate.getNotBefore();
		Date notAfter = certificate.getNotAfter();
		Date now = new Date();
		if (now.before(notAfter) && now.after(notBefore)){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean checkKeyUsage(final X509Certificate certificate) {
		boolean[] keyUsages = certificate.getKeyUsage();
		// getKeyUsage returns null when the certificate has no KeyUsage extension; that case is
		// treated as not allowed to sign.
		if (keyUsages == null) {
			return false;
		}
		// Index 0 of the key usage array is the digitalSignature bit.
		return keyUsages[0];
    }
	
	/**
	 * There are two routes to the result. When both key identifiers exist, they are compared
	 * case-insensitively, for example subject id "AB12" against authority id "ab12" gives true.
	 * When either id is missing, the certificate counts as a root only if its subject and issuer
	 * names match ignoring case and its signature verifies with its own public key. A failed
	 * verification is logged and gives false.
	 */
	public static boolean isRoot(final X509Certificate certificate) {
		boolean isRoot = false;
		String subjectKeyId = getSubjectKeyId(certificate);
		String authorityKeyId = getAuthorityKeyId(certificate);
		if (subjectKeyId == null || authorityKeyId == null) {
			if (certificate.getSubjectX500Principal().getName().equalsIgnoreCase(certificate.
					getIssuerX500Principal().getName())) {
				try {
					certificate.verify(certificate.getPublicKey());
					isRoot = true;
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | 
						SignatureException | CertificateException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} else	if (subjectKeyId.equalsIgnoreCase(authorityKeyId)) {
			isRoot = true;
		}
		return isRoot;
	}
	
	/**
	 * Joins the names from getKeyUsage with ", ", so digitalSignature plus nonRepudiation gives
	 * "digitalSignature, nonRepudiation". A certificate without the extension gives an empty
	 * string.
	 */
	public static String getKeyUsageString(final X509Certificate certificate) {
		List<String> keyUsages = getKeyUsage(certificate);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < keyUsages.size(); i++) {
			if (i != keyUsages.size() - 1) {
				result.append(keyUsages.get(i)).append(", ");
			} else {
				result.append(keyUsages.get(i));
			}
		}
		return result.toString();
	}
	
    /**
     * Creates or overwrites the file with the given bytes. Try-with-resources closes the stream
     * even when the write fails.
     */
    public static void dump(final byte[] content, final String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }
    
    /**
     * Maps positions 0 to 8 of the key usage array, in order, to the KeyUsage bit names. The
     * output follows bit order, not the order in the certificate.
     */
    public static List<String> getKeyUsage(final X509Certificate certificate) {
		List<String> result = new ArrayList<>();
		boolean[] certKeyUsage = certificate.getKeyUsage();
		if (certKeyUsage == null) {
			return result;
		}
		if (certKeyUsage[0]) {
			result.add("digitalSignature");
		}
		if (certKeyUsage[1]) {
			result.add("nonRepudiation");
		}
		if (certKeyUsage[2]) {
			result.add("keyEncipherment");
		}
		if (certKeyUsage[3]) {
			result.add("dataEncipherment");
		}
		if (certKeyUsage[4]) {
			result.add("keyAgreement");
		}
		if (certKeyUsage[5]) {
			result.add("keyCertSign");
		}
		if (certKeyUsage[6]) {
			result.add("cRLSign");
		}
		if (certKeyUsage[7]) {
			result.add("encipherOnly");
		}
		if (certKeyUsage[8]) {
			result.add("decipherOnly");
		}
		return result;
	}
    
    /**
     * SHA-1 is computed over the DER encoding and returned as upper-case hex, the same input that
     * getThumbprint hashes for a CERT_CONTEXT.
     */
    public static String getCertThumbprint(final X509Certificate certificate) throws CertificateEncodingException {
		return Util.binToHex(Util.getDigest(certificate.getEncoded(), "SHA-1")).toUpperCase();
	}
    
    public static String getIssuerCommonName(final X509Certificate certificate) throws CertificateEncodingException {
		X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
		// The value from getCN gets a "CN=" prefix, so the result reads as a one-attribute name
		// rather than a bare value.
		return new StringBuilder("CN=").append(getCN(x500name)).toString();
	}
    
    public static String getSubjectCommonName(final X509Certificate certificate) throws CertificateEncodingException {
		X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
		return new StringBuilder("CN=").append(getCN(x500name)).toString();
	}

    /**
     * Expects at least one CN RDN and reads the first one. In a multi-valued RDN such as CN=a+O=b,
     * the pairs are scanned and the last CN found wins; a single-valued RDN yields its only value.
     */
    public static String getCN(final X500Name x500name) {
		RDN cn = x500name.getRDNs(BCStyle.CN)[0];
		String result = null;
		if (cn.isMultiValued()) {
			AttributeTypeAndValue atavs[] = cn.getTypesAndValues();
			for(AttributeTypeAndValue c: atavs) {
				if ( c.getType().equals ( BCStyle.CN ) ) { 
					result= c.getValue().toString ( );
				}
			}
		} else {
			result= cn.getFirst().getValue().toString ( );
		}
		return result;
	}
    
    /**
     * LdapName indexes RDNs from the rightmost one, so the loop starts at the end of the string:
     * in "CN=x,OU=a,OU=b" a lookup of "OU" returns "b". Type names are compared ignoring case. A
     * DN that fails to parse is logged and gives null, as does a missing attribute.
     */
    public static String extractCertAttribute(final String dn, final String attribute) {
		String attr = null;
		try {
		    LdapName ldapDN = new LdapName(dn);
		    for(Rdn rdn: ldapDN.getRdns()) {
		    	if (attribute.equalsIgnoreCase(rdn.getType())) {
		    		attr = rdn.getValue().toString();
		    		break;
		    	}
		    }
		} catch (InvalidNameException e) {
		    LOGGER.error(e.getMessage(), e);
		}
		return attr;
	}
    
    /**
     * This getter and the five after it call extractCertAttribute twice, parsing the DN each time,
     * and replace a null result with an empty string so callers never see null.
     */
    public static String getCountry(final String dn) {
		return extractCertAttribute(dn, "C") == null ? "": extractCertAttribute(dn, "C");
	}
	
    public static String getState(final String dn) {
		return extractCertAttribute(dn, "ST") == null ? "": extractCertAttribute(dn, "ST");
	}
	
    public static String getPostalCode(final String dn) {
		// The attribute is matched by its dotted type name with an "OID." prefix, so only DNs that
		// spell the type exactly that way match.
		return extractCertAttribute(dn, "OID.2.5.4.17") == null ? "": extractCertAttribute(dn, "OID.2.5.4.17");
	}
	
    public static String getLocality(final String dn) {
		return extractCertAttribute(dn, "L") == null ? "": extractCertAttribute(dn, "L");
	}
	
    public static String getCommonName(final String dn) {
		return extractCertAttribute(dn, "CN") == null ? "": extractCertAttribute(dn, "CN");
	}
	
    public static String getOrganization(final String dn) {
		return extractCertAttribute(dn, "O") == null ? "": extractCertAttribute(dn, "O");
	}
    
    /**
     * getExtensionValue returns the extension wrapped in an OCTET STRING, so it is unwrapped
     * twice. The result is the name of the first access description whose method has this OID, or
     * null if none has or the extension is absent.
     */
    public static String getAuthorityInformationAccess(final X509Certificate certificate) {
		String value = null;
		byte[] derOctetString = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (derOctetString == null) {
			return null;
		}
		// The stream is declared outside the try so the finally block can close whichever stream
		// was opened last, including after an IOException.
		ASN1InputStream asnIs = null;
		try {
			asnIs = new ASN1InputStream(derOctetString);
			ASN1Primitive obj = asnIs.readObject();
			asnIs.close();
			if (obj instanceof ASN1OctetString) {
				ASN1OctetString asnStr = (ASN1OctetString) obj;
				asnIs = new ASN1InputStream(asnStr.getOctets());
				ASN1Primitive ds = asnIs.readObject();
				asnIs.close();
				if (ds instanceof ASN1Sequence) {
					ASN1Sequence accessDescriptions = (ASN1Sequence)ds;
					for (int i = 0; i < accessDescriptions.size(); i++) {
						// Each element of the extension's sequence is an AccessDescription: an
						// access-method OID followed by a GeneralName location. Only pairs in that
						// shape are examined.
						ASN1Sequence accessDescription = (ASN1Sequence)accessDescriptions.getObjectAt(i);
						if (accessDescription.size() == 2) {
							if (accessDescription.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
								ASN1ObjectIdentifier id = (ASN1ObjectIdentifier)accessDescription.
										getObjectAt(0);
								if (AccessDescription.id_ad_ocsp.getId().equals(id.getId())) {
									// The second element is the tagged GeneralName, and its string
									// form is decoded by getStringFromGeneralName.
									ASN1Primitive description = (ASN1Primitive)accessDescription.getObjectAt(1);
		    						value = getStringFromGeneralName(description);
		    						break;
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			if (asnIs != null) {
				try {
					asnIs.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		return value;
	}

    /**
     * Treats the GeneralName as an implicitly tagged octet string, passing false for explicit
     * tagging, and decodes its raw bytes as ISO-8859-1. This suits primitive choices such as the
     * URI form, where the bytes are the address text itself.
     */
    private static String getStringFromGeneralName(final ASN1Primitive names) throws IOException {
		ASN1TaggedObject taggedObject = (ASN1TaggedObject) names;
		return new String(ASN1OctetString.getInstance(taggedObject, false).getOctets(), "ISO-8859-1");
	}
    
    /**
     * The extension value is an OCTET STRING wrapping the DER of the AuthorityKeyIdentifier
     * sequence, so it is read twice. The keyIdentifier field is then returned as hex. The method
     * returns null when the extension is absent or an IOException is logged.
     */
    public static String getAuthorityKeyId(final X509Certificate certificate) {
		AuthorityKeyIdentifier keyId = null;
		try {
			byte[] extvalue = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			if (extvalue == null) {
				return null;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extvalue);
			ASN1InputStream asn1InputStream = new ASN1InputStream(byteArrayInputStream);
			DEROctetString derOctetString = (DEROctetString) (asn1InputStream.readObject());
			byteArrayInputStream.close();
			asn1InputStream.close();
			byteArrayInputStream = new ByteArrayInputStream(derOctetString.getOctets());
			asn1InputStream = new ASN1InputStream(byteArrayInputStream);
	    	keyId = AuthorityKeyIdentifier.getInstance((ASN1Sequence) asn1InputStream.readObject());
			byteArrayInputStream.close();
			asn1InputStream.close();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e); 
		}
		if (keyId != null) {
			return Util.binToHex(keyId.getKeyIdentifier());
		}
		return null;
	}
    
    
    /**
     * Same double unwrapping as getAuthorityKeyId, but the inner value is the
     * SubjectKeyIdentifier's own OCTET STRING. The key bytes come back as hex, or null when the
     * extension is absent or reading fails.
     */
    public static String getSubjectKeyId(final X509Certificate certificate) {
		SubjectKeyIdentifier keyId = null;
		try {
			byte[] extensionValue = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            if (extensionValue == null) {
                return null;
            }
			ASN1InputStream inputStream = new ASN1InputStream(new ByteArrayInputStream(extensionValue));
			ASN1OctetString octetString = ASN1OctetString.getInstance(inputStream.readObject());
			inputStream.close();
			inputStream = new ASN1InputStream(new ByteArrayInputStream(octetString.getOctets()));
			keyId = SubjectKeyIdentifier.getInstance(inputStream.readObject());
			inputStream.close();
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		if (keyId != null) {
			return Util.binToHex(keyId.getKeyIdentifier());
		}
		return null;
	}
    
    /**
     * Chooses the chain builder for the running OS. Any OS value not listed leaves the result
     * null.
     */
    public static List<X509Certificate> getCertificateChain(final X509Certificate certificate) throws UtilException {
		List<X509Certificate> certChain = null;
		if (Util.getOS() == OS.WINDOWS) {
			certChain = getCertificateChainWindows(certificate);
		} else if (Util.getOS() == OS.LINUX) {
			certChain = getCertificateChainLinux(certificate);
		} else if (Util.getOS() == OS.MAC) {
			certChain = getCertificateChainMac(certificate);
		}
		return certChain;
	}
    
    /**
     * Performs no issuer lookup, so the result is a one-element list holding only the given
     * certificate.
     */
    public static List<X509Certificate> getCertificateChainLinux(final X509Certificate certificate) {
		List<X509Certificate> certChain = new ArrayList<>();
		certChain.add(certificate);
		return certChain;
	}

    
    /**
     * Loads the keychain with a null parameter and climbs from the certificate upward. Each step
     * takes the issuer whose subject key id equals the current authority key id. The walk ends
     * when no issuer is found or the found issuer is a root. The list runs from the leaf upward,
     * for example leaf, intermediate, root.
     */
    public static List<X509Certificate> getCertificateChainMac(final X509Certificate certificate) throws UtilException {
		// Add current
    	List<X509Certificate> certChain = new ArrayList<>();
    	certChain.add(certificate);
		try {
			KeyStore keyStore = KeyStore.getInstance("KeychainStore");
			keyStore.load(null);
			X509Certificate currentCert = certificate;
			while (true) {
				X509Certificate issuer = getIssuer(keyStore, currentCert);
				if (issuer != null) {
					certChain.add(issuer);
				}
				if (issuer == null || isRoot(issuer)) {
	                break;    
	            } 
				currentCert = issuer;
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | 
				CertificateException | IOException e) {
			LOGGER.error(e.getMessage());
			throw new UtilException(e);
		}
		return certChain;
	}
    
    
    /**
     * Only trusted-certificate entries are examined; aliases holding key entries are skipped. The
     * first certificate whose subject key id matches the authority key id, ignoring case, is
     * returned.
     */
    public static X509Certificate getIssuer(final KeyStore keyStore, final X509Certificate certificate) throws UtilException {
		try {
			Enumeration<String> aliases = keyStore.aliases();
			String authId = getAuthorityKeyId(certificate).trim();
			X509Certificate tempCert = null;
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isCertificateEntry(alias)) {
					tempCert = (X509Certificate) keyStore.getCertificate(alias);
					String subjectId = getSubjectKeyId(tempCert);
		            if (subjectId != null && subjectId.equalsIgnoreCase(authId)) {
		                return tempCert;
		            }
					// Reset after each mismatch so the method returns null, not the last
					// certificate examined, when nothing matches.
					tempCert = null;
				}
            }
			return tempCert;
		} catch (KeyStoreException e) {
			LOGGER.error(e.getMessage());
			throw new UtilException(e);
		}
	}
    
    /**
     * Applies only the first non-empty criterion, in the order issuers, then akis, then keyUsages;
     * with none set the certificate passes. Issuer and aki entries pass if any one entry contains
     * the certificate's issuer CN or authority key id as a substring. For example, CN "Test CA"
     * matches an entry "CN=Test CA,O=X". Key usages must all be present, because the loop stops at
     * the first missing one with the flag false.
     */
    public static boolean isAllowed(final X509Certificate certificate, final Selector selector) {
		boolean issuerFlag = true;
		boolean akisFlag = true;
		boolean keyUsagesFlag = true;
		List<String> issuers = selector.getIssuers();
		List<String> akis = selector.getAkis();
		List<String> keyUsages = selector.getKeyUsages();
		 String issuerPrincipal = certificate.getIssuerX500Principal().getName();
		 // Commas replace plus signs so the parts of a multi-valued RDN become separate RDNs
		 // before the CN is looked up.
		 if (issuerPrincipal.contains("+")) {
			 issuerPrincipal = issuerPrincipal.replaceAll("\\+", ",");
		 }
		if (issuers != null && !issuers.isEmpty()) {
			for (String issuer: issuers) {
				String cn = getCommonName(issuerPrincipal);
				if (issuer.contains(cn)) {
					issuerFlag = true;
				} else {
					issuerFlag = false;
				}
				if (issuerFlag) {
					break;
				}
			}
		} else if (akis != null && !akis.isEmpty()) {
			for (String aki: akis) {
				LOGGER.info(aki);
				if (aki.contains(getAuthorityKeyId(certificate))) {
					akisFlag = true;
				} else {
					akisFlag = false;
				}
				if (akisFlag) {
					break;
				}
			}
		} else if (keyUsages != null && !keyUsages.isEmpty()) {
			for (String keyUsage: keyUsages) {
				if (getKeyUsage(certificate).contains(keyUsage)) {
					keyUsagesFlag = true;
				} else {
					keyUsagesFlag = false;
				}
				if (!keyUsagesFlag) {
					break;
				}
			}
		}
		if (issuerFlag && akisFlag && keyUsagesFlag) {
			return true;
		}
		return false;
	}
    
    /**
     * Climbs from the given context by asking the system CA store first and the ROOT store second
     * for each issuer. The walk stops after adding a certificate that isRoot accepts. The method
     * returns null instead of a partial chain when an issuer is found in neither store.
     */
    public static List<X509Certificate> getChain(final CERT_CONTEXT certificate) throws SignApiException {
		List<X509Certificate> chain = new ArrayList<>();
		CERT_CONTEXT currentCert = certificate;
		chain.add(certContextToX509(certificate));
		while(true) {
			CERT_CONTEXT issuerCert =  getIssuerCertificateCA(currentCert);
			if (issuerCert == null) {
				issuerCert =  getIssuerCertificateRoot(currentCert);
				if (issuerCert == null) {
					return null;
				}
			}
			chain.add(certContextToX509(issuerCert));
			if (isRoot(issuerCert)) {
				break;
			}
			currentCert = issuerCert;
		}
		return chain;
	}

    public static List<X509Certificate> getCertificateChainWindows(final X509Certificate certificate) throws UtilException {
		// Add current
    	List<X509Certificate> certChain = new ArrayList<>();
    	certChain.add(certificate);
		try {
			// The Java certificate is re-encoded into a native context so the Windows stores can
			// be searched. The context is freed after the chain is built, because getChain copies
			// every certificate into Java objects.
			CERT_CONTEXT certContext = Crypt32.INST.CertCreateCertificateContext(WinCrypt.X509_ASN_ENCODING, 
					certificate.getEncoded(), certificate.getEncoded().length);
			// This replaces the leaf-only list built above, so a null from getChain becomes the
			// method's result.
			certChain = CertUtils.getChain(certContext);
			if (certContext != null) {
				Crypt32.INST.CertFreeCertificateContext(certContext);
			}
		} catch (CertificateEncodingException | SignApiException e) {
			LOGGER.error(e.getMessage());
			throw new UtilException(e);
		}
		return certChain;
	}
    
    /**
     * Opens an empty in-memory native store; the caller owns the handle and releases it with
     * closeStore.
     */
    public static Pointer openMemStore() {
		return Crypt32.INST.CertOpenStore("Memory", 0, null, 0, null);
	}
    
    public static void closeStore(final Pointer store) {
		if (store != null) 
			Crypt32.INST.CertCloseStore(store, 0);
	}
	
    
    public static X509Certificate certContextToX509(final CERT_CONTEXT certificate) throws SignApiException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance(X_509);
			return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certToBytes(certificate)));
		} catch(CertificateException e) {
			LOGGER.error(e.getMessage());
			throw new SignApiException(e);
		}
	}
    
    public static CERT_CONTEXT findCertByKeyId(final String keyIdentifier, final Pointer store) {
		// The hex key id is decoded and copied into native memory, which the blob points to for
		// the search. The find-type constant chooses the match criterion, and the call returns
		// null when nothing matches.
		byte[] decoded = Util.hexStringToByteArray(keyIdentifier);
		CRYPT_BIT_BLOB pvFindPara = new CRYPT_BIT_BLOB();
			pvFindPara.pbData = new Memory(decoded.length);
			pvFindPara.pbData.write(0, decoded, 0, decoded.length);
			pvFindPara.cbData = decoded.length;
		return Crypt32.INST.CertFindCertificateInStore(store, 
				WinCrypt.X509_ASN_ENCODING, 0, 983040, pvFindPara, null);
	}
    
    public static CERT_CONTEXT findCertByHash(final String sha1Hash, final Pointer store) {
    	// Same blob setup as findCertByKeyId, with the decoded hash bytes and a different
    	// find-type constant.
    	byte[] decoded = Util.hexStringToByteArray(sha1Hash);
		CRYPT_BIT_BLOB pvFindPara = new CRYPT_BIT_BLOB();
			pvFindPara.pbData = new Memory(decoded.length);
			pvFindPara.pbData.write(0, decoded, 0, decoded.length);
			pvFindPara.cbData = decoded.length;
		return Crypt32.INST.CertFindCertificateInStore(store, 
				WinCrypt.X509_ASN_ENCODING, 0, 65536, pvFindPara, null);
	}
    
    /**
     * A null prevCert starts the search; passing the previous result continues after it, so
     * repeated calls step through every match.
     */
    public static CERT_CONTEXT findCertBySubject(final String subject, final CERT_CONTEXT prevCert, final Pointer store) {
		return Crypt32.INST.CertFindCertificateInStore(store, WinCrypt.X509_ASN_ENCODING, 0, 
				458759, subject, prevCert) ;
	}
    
    /**
     * Returns the native success flag; the disposition constant sets how an existing copy in the
     * store is handled.
     */
    public static boolean certAddCertificateContextToStore(final Pointer store, final CERT_CONTEXT certificate) {
		return Crypt32.INST.CertAddCertificateContextToStore(store, certificate, 6, null);
	}
	
    public static String certToB64(final CERT_CONTEXT certificate) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(certToBytes(certificate));
	}
    
    /**
     * Copies cbCertEncoded bytes of DER from native memory into a Java array, so the result
     * remains valid after the context is freed.
     */
    public static byte[] certToBytes(final CERT_CONTEXT certificate) {
		return certificate.pbCertEncoded.getByteArray(0, certificate.cbCertEncoded);
	}
    
    /**
     * Opens the system store for this one lookup and closes it before returning. The caller
     * receives the issuer context, or null when the store has no issuer.
     */
    public static CERT_CONTEXT.ByReference getIssuerCertificateCA(final CERT_CONTEXT certificate) {
		// Look up the issuer in the system CA store
		Pointer hStoreCa = Crypt32.INST.CertOpenSystemStoreA(null, "CA");
		IntByReference dwVerificationFlags = new IntByReference();
		CERT_CONTEXT.ByReference certIssuerCert= Crypt32.INST.CertGetIssuerCertificateFromStore(hStoreCa, 
				certificate, null, dwVerificationFlags);
		Crypt32.INST.CertCloseStore(hStoreCa, 0);
		return certIssuerCert;
	}
    
    /**
     * Same as getIssuerCertificateCA but searches the ROOT system store. getChain uses it only
     * after the CA store fails.
     */
    public static CERT_CONTEXT.ByReference getIssuerCertificateRoot(final CERT_CONTEXT certificate) {
		// Look up the issuer in the system ROOT store
    	Pointer hStoreRoot = Crypt32.INST.CertOpenSystemStoreA(null, "ROOT");  
    	IntByReference dwVerificationFlagsRoot = new IntByReference();
    	CERT_CONTEXT.ByReference certIssuerCertRoot = Crypt32.INST.CertGetIssuerCertificateFromStore(
    			hStoreRoot, certificate, null, dwVerificationFlagsRoot);
    	Crypt32.INST.CertCloseStore(hStoreRoot, 0);
    	return certIssuerCertRoot;
    }
    
    /**
     * Parses the native context into a Java certificate and applies the key-id or self-signature
     * test from isRoot. Parse errors become SignApiException.
     */
    public static boolean isRoot(final CERT_CONTEXT certContext) throws SignApiException {
		try {
			X509Certificate certificate = getX509Certificate(certContext);
			return isRoot(certificate);
		} catch (CertificateException e) {
			LOGGER.error(e.getMessage());
			throw new SignApiException(e);
		}
	}   
    
    /**
     * Parses the same bytes as certContextToX509 but leaves CertificateException to the caller
     * instead of wrapping it.
     */
    public static X509Certificate getX509Certificate(final CERT_CONTEXT certContext) throws CertificateException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certToBytes(certContext)));
	}
    
    /**
     * Shows the native certificate viewer; a false return from the dialog call is turned into an
     * exception.
     */
    public static void viewCert(final CERT_CONTEXT certificate, final String title) throws SignApiException {
		if (!Crypto.INST.CryptUIDlgViewContext(1, 
				certificate, null, title, 0, null)) {
	        throw new SignApiException("CryptUIDlgViewContext call failed.");
		}
	}
	
    /**
     * Parents the selection dialog to whatever window is currently in front. A null result,
     * whether from cancellation or failure, raises SignApiException, so a returned context is
     * never null.
     */
    public static CERT_CONTEXT selectCert(final String title, final String desc, final Pointer store) throws SignApiException { 
		HWND hwnd = User32.INST.GetForegroundWindow();
		CERT_CONTEXT.ByReference certCont = Crypto.INST.CryptUIDlgSelectCertificateFromStore(store, hwnd, title, desc,  0, 0, null);
		if (certCont == null) { 
	        throw new SignApiException("Select Certificate UI failed."); 
		}
		return certCont;
	}
    
    /**
     * SHA-1 over the context's DER bytes as upper-case hex, the same input that getCertThumbprint
     * hashes.
     */
    public static String getThumbprint(final CERT_CONTEXT pcert) {
		return DigestUtils.sha1Hex(certToBytes(pcert)).toUpperCase();
	}
}
