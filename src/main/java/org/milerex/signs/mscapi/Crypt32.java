/*
 * Declares JNA bindings to crypt32.dll for creating, finding, adding and freeing certificate
 * contexts and for opening and closing certificate stores. Two functions take ANSI strings: their
 * String overloads encode the argument as US-ASCII bytes and forward to byte[] overloads, which
 * are the ones bound to the native entry points.
 */
package org.milerex.signs.mscapi;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.milerex.signs.mscapi.Structures.CERT_CONTEXT;
import org.milerex.signs.mscapi.Structures.CRYPT_BIT_BLOB;

/**
 * The crypt32.dll functions this program calls. Windows only; loaded on first use.
 */
public interface Crypt32 extends StdCallLibrary {

	/**
	 * The library is loaded when the interface is first initialised, so on a system without
	 * crypt32 the first use fails with a link error.
	 */
	Crypt32 INST = Native.load("crypt32", Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * The returned context is owned by the caller until it is passed to
	 * CertFreeCertificateContext.
	 */
	CERT_CONTEXT CertCreateCertificateContext(int dwCertEncodingType, byte[] pbCertEncoded, int cbCertEncoded);

	boolean CertFreeCertificateContext(CERT_CONTEXT pCertContext);

	/**
	 * The provider name is an ANSI string, so it is handed on as bytes.
	 */
	default Pointer CertOpenStore(String lpszStoreProvider, int dwEncodingType, Pointer hCryptProv, int dwFlags, Pointer pvPara) {
		// Native.toByteArray appends a terminating zero byte, so the native side receives a C
		// string.
		return CertOpenStore(Native.toByteArray(lpszStoreProvider, "US-ASCII"), dwEncodingType, hCryptProv, dwFlags, pvPara);
	}

	Pointer CertOpenStore(byte[] lpszStoreProvider, int dwEncodingType, Pointer hCryptProv, int dwFlags, Pointer pvPara);

	default Pointer CertOpenSystemStoreA(Pointer hProv, String szSubsystemProtocol) {
		// Same encoding path as CertOpenStore: the protocol name goes to the native function as
		// zero-terminated ASCII bytes.
		return CertOpenSystemStoreA(hProv, Native.toByteArray(szSubsystemProtocol, "US-ASCII"));
	}

	Pointer CertOpenSystemStoreA(Pointer hProv, byte[] szSubsystemProtocol);

	boolean CertCloseStore(Pointer hCertStore, int dwFlags);

	/**
	 * This overload passes the search parameter as a structure, for find types that take a blob.
	 */
	CERT_CONTEXT CertFindCertificateInStore(Pointer hCertStore, int dwCertEncodingType, int dwFindFlags, int dwFindType, CRYPT_BIT_BLOB pvFindPara, CERT_CONTEXT pPrevCertContext);

	/**
	 * For CERT_FIND_SUBJECT_STR_W: the string goes as UTF-16.
	 */
	CERT_CONTEXT CertFindCertificateInStore(Pointer hCertStore, int dwCertEncodingType, int dwFindFlags, int dwFindType, String pvFindPara, CERT_CONTEXT pPrevCertContext);

	boolean CertAddCertificateContextToStore(Pointer hCertStore, CERT_CONTEXT pCertContext, int dwAddDisposition, Pointer ppStoreContext);

	/**
	 * pdwFlags is in and out: it carries the checks to perform on the issuer and comes back with
	 * the flags of those that failed.
	 */
	CERT_CONTEXT.ByReference CertGetIssuerCertificateFromStore(Pointer hCertStore, CERT_CONTEXT pSubjectContext, CERT_CONTEXT pPrevIssuerContext, IntByReference pdwFlags);
}
