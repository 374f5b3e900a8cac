/*
 * Carries the result of a certificate request: a status string, the numeric code of an HttpStatus,
 * an explanatory text, and the chain as Base64 strings of each certificate's encoded form.
 */
package org.milerex.models;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.log4j.Logger;
import org.milerex.enums.HttpStatus;
import org.milerex.exceptions.ModelException;

public class CertificateResponse
{
	private static final Logger LOGGER = Logger.getLogger(CertificateResponse.class.getName());

	private String status;
	private int reasonCode;
	private String reasonText;
	private List<String> chain;

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setReasonCode(HttpStatus reasonCode)
	{
		// Stores only the numeric value, so toString prints the number rather than the enum name.
		this.reasonCode = reasonCode.value();
	}

	public void setReasonText(String reasonText)
	{
		this.reasonText = reasonText;
	}

	public String getReasonText()
	{
		return reasonText;
	}

	/**
	 * Replaces the chain with a new list in input order, and an empty input gives an empty chain.
	 * If a certificate cannot be encoded, the error is logged and wrapped in ModelException, and
	 * the field keeps the certificates encoded up to that point.
	 */
	public void setChain(List<X509Certificate> chain) throws ModelException
	{
		this.chain = new ArrayList<>();
		for (X509Certificate certificate : chain)
		{
			try
			{
				this.chain.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
			}
			catch (CertificateEncodingException e)
			{
				LOGGER.error(e.getMessage());
				throw new ModelException(e);
			}
		}
	}

	@Override
	public String toString()
	{
		return "CertificateResponse{" +
				"status='" + status + '\'' +
				", reasonCode=" + reasonCode +
				", reasonText='" + reasonText + '\'' +
				", chain=" + chain +
				'}';
	}
}
