package org.milerex.models;

import org.simpleframework.http.Status;

/**
 * The Class UpdateResponse.
 */
public class UpdateResponse {

	/** The reason code. */
	private int reasonCode;

	/** The reason text. */
	private String reasonText;

	/** The reason message. */
	private String reasonMessage;

	/**
	 * Sets the reason code.
	 *
	 * @param reasonCode
	 *            the new reason code
	 */
	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	/**
	 * Sets the reason code.
	 *
	 * @param reasonCode
	 *            the new reason code
	 */
	public void setReasonCode(Status reasonCode) {
		// Stores the numeric code, so both overloads fill the same int field.
		this.reasonCode = reasonCode.getCode();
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
	 * Sets the reason message.
	 *
	 * @param reasonMessage
	 *            the new reason message
	 */
	public void setReasonMessage(String reasonMessage) {
		this.reasonMessage = reasonMessage;
	}

	@Override
	public String toString() {
		// Text fields are quoted, so an unset field prints as 'null' and an empty one as ''.
		return "UpdateResponse{" + "reasonCode=" + reasonCode + ", reasonText='" + reasonText + '\'' + ", reasonMessage='" + reasonMessage + '\'' + '}';
	}
}
