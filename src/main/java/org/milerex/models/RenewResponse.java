/*
 * Carries a renewal result. The serial number and key pair data are Base64-encoded once. The
 * PKCS7, PKCS10 and key pair module bytes are encoded twice, so a reader must decode those twice
 * to recover the bytes.
 */
package org.milerex.models;

import java.util.Base64;

import org.milerex.enums.HttpStatus;

public class RenewResponse
{
	private String status;
	private int reasonCode;
	private String reasonText;
	private String serialNumber;
	private String pkcs7Data;
	private String pkcs10Data;
	private String keyPairData;
	private String keyPairModule;

	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * Keeps only the numeric value of the status.
	 */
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
		// Worked example of the double encoding: the bytes {0x01} become "AQ==", and the ASCII
		// bytes of that string then become "QVE9PQ==".
		this.pkcs7Data = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(pkcs7Data));
	}

	public void setPKCS10Data(byte[] pkcs10Data)
	{
		this.pkcs10Data = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(pkcs10Data));
	}

	public void setKeyPairData(byte[] keyPairData)
	{
		this.keyPairData = Base64.getEncoder().encodeToString(keyPairData);
	}

	public void setKeyPairModule(byte[] keyPairModule)
	{
		this.keyPairModule = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(keyPairModule));
	}

	public String getReasonText()
	{
		return this.reasonText;
	}

	@Override
	public String toString()
	{
		return "RenewResponse{" +
				"status=" + status +
				", reasonCode='" + reasonCode + '\'' +
				", reasonText='" + reasonText + '\'' +
				", serialNumber='" + serialNumber + '\'' +
				", pkcs7Data='" + pkcs7Data + '\'' +
				", pkcs10Data='" + pkcs10Data + '\'' +
				", keyPairData='" + keyPairData + '\'' +
				", keyPairModule='" + keyPairModule + '\'' +
				'}';
	}
}
