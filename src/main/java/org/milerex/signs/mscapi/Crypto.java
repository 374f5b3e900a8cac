/*
 * Declares JNA bindings to two cryptui.dll dialogs. One shows a certificate context; the other
 * lets the user pick a certificate from an open store and returns it by reference, or null when
 * the dialog is cancelled.
 */
package org.milerex.signs.mscapi;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.milerex.signs.mscapi.Structures.CERT_CONTEXT;

/**
 * The cryptui.dll dialogs this program calls. Windows only; loaded on first use.
 */
public interface Crypto extends StdCallLibrary {

	Crypto INST = Native.load("cryptui", Crypto.class, W32APIOptions.DEFAULT_OPTIONS);

	boolean CryptUIDlgViewContext(int dwContextType, CERT_CONTEXT pvContext, HWND hwnd, String pwszTitle, int dwFlags, Pointer pvReserved);

	CERT_CONTEXT.ByReference CryptUIDlgSelectCertificateFromStore(Pointer hCertStore, HWND hwnd, String pwszTitle, String pwszDisplayString, int dwDontUseColumn, int dwFlags, Pointer pvReserved);
}
