/*
 * Four states covering renewal and rekey requests and updates.
 */
package org.milerex.enums;

public enum RenewStatus {
	RENEW_REQUEST, REKEY_REQUEST, RENEW_UPDATE, REKEY_UPDATE
}
