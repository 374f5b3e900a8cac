package org.milerex.signs.mscapi;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The user32.dll function this program calls. Windows only; loaded on first use.
 */
public interface User32 extends StdCallLibrary {

	User32 INST = Native.load("user32", User32.class, W32APIOptions.DEFAULT_OPTIONS);

	HWND GetForegroundWindow();
}
