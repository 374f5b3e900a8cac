/*
 * Kinds of request the program handles, from version queries to signing.
 */
package org.milerex.enums;

public enum RequestType {
	VERSION, STATUS, GETSIGNER, CLOSE, SIGN, RENEW, REKEY, OPTIONS, PKCS7
}
