/*
 * Lists the three operating systems the program distinguishes.
 */
package org.milerex.enums;

public enum OS {
	WINDOWS, LINUX, MAC
}
