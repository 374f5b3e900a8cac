/*
 * Carries a signing result: a status, the numeric value of an HttpStatus and a reason text. The
 * serial number and PKCS7 bytes are each stored as one Base64 string when set. For example,
 * setSerialNumber(new byte[]{1}) stores "AQ==".
 */
package org.milerex.models;

import java.util.Base64;

import org.milerex.enums.HttpStatus;

public class PKCS7Response
{
	private String status;
	private int reasonCode;
	private String reasonText;
	private String serialNumber;
	private String pkcs7Data;

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setReasonCode(HttpStatus reasonCode)
	{
		this.reasonCode = reasonCode.value();
	}

	public void setReasonText(String reasonText)
	{
		this.reasonText = reasonText;
	}

	public void setSerialNumber(byte[] serialNumber)
	{
		this.serialNumber = Base64.getEncoder().encodeToString(serialNumber);
	}

	public void setPKCS7Data(byte[] pkcs7Data)
	{
		this.pkcs7Data = Base64.getEncoder().encodeToString(pkcs7Data);
	}

	@Override
	public String toString()
	{
		return "PKCS7Response{" +
				"status=" + status +
				", reasonCode='" + reasonCode + '\'' +
				", reasonText='" + reasonText + '\'' +
				", serialNumber='" + serialNumber + '\'' +
				", pkcs7Data='" + pkcs7Data + '\'' +
				'}';
	}
}
