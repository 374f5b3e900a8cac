package org.milerex.models;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.milerex.enums.HttpStatus;

/**
 * The Class SignResponse.
 */
public class SignResponse {

	/** The status. */
	private String status;

	/** The reason code. */
	private int reasonCode;

	/** The reason text. */
	private String reasonText;

	/** The signatures. */
	private List<String> signatures;

	/**
	 * Sets the status.
	 *
	 * @param status
	 *            the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Sets the reason code.
	 *
	 * @param httpStatus
	 *            the new reason code
	 */
	public void setReasonCode(HttpStatus httpStatus) {
		// Only the numeric code is kept, not the enum.
		this.reasonCode = httpStatus.value();
	}

	/**
	 * Sets the reason text.
	 *
	 * @param reasonText
	 *            the new reason text
	 */
	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}

	/**
	 * Sets the signatures.
	 *
	 * @param signatures
	 *            the new signatures
	 */
	public void setSignatures(byte[][] signatures) {

		// Replaces any earlier list. Each signature is Base64 encoded in input order, so an empty
		// array gives an empty list.
		this.signatures = new ArrayList<>();
		for (byte[] signature : signatures) {
			this.signatures.add(Base64.getEncoder().encodeToString(signature));
		}
	}

	/**
	 * Gets the reason text.
	 *
	 * @return the reason text
	 */
	public String getReasonText() {
		return reasonText;
	}
}
