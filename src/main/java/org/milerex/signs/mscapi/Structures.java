package org.milerex.signs.mscapi;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * CryptoAPI structures, laid out as wincrypt.h declares them.
 */
public interface Structures {

	/**
	 * CERT_CONTEXT: the encoding type, the DER bytes and their length, the decoded CERT_INFO and
	 * the store that holds the certificate.
	 */
	@Structure.FieldOrder({ "dwCertEncodingType", "pbCertEncoded", "cbCertEncoded", "pCertInfo", "hCertStore" })
	class CERT_CONTEXT extends Structure {
		public int dwCertEncodingType;
		public Pointer pbCertEncoded;
		public int cbCertEncoded;
		public Pointer pCertInfo;
		public Pointer hCertStore;

		public CERT_CONTEXT() {
			super();
		}

		public CERT_CONTEXT(Pointer pointer) {
			super(pointer);
			read();
		}

		public static class ByReference extends CERT_CONTEXT implements Structure.ByReference {
		}
	}

	/**
	 * CRYPT_BIT_BLOB; its first two fields are also the layout of CRYPT_HASH_BLOB.
	 */
	@Structure.FieldOrder({ "cbData", "pbData", "cUnusedBits" })
	class CRYPT_BIT_BLOB extends Structure {
		public int cbData;
		public Pointer pbData;
		public int cUnusedBits;
	}
}
