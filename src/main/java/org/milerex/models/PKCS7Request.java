/*
 * Holds a signing request made of a signer certificate string, Base64 content and a provider name.
 * parseRequest must succeed before getCertificate, getDecodeContent or toString are used, because
 * those read the values it fills.
 */
package org.milerex.models;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.milerex.exceptions.ModelException;
import org.milerex.util.CertUtils;

public class PKCS7Request
{
	private static final Logger LOGGER = Logger.getLogger(PKCS7Request.class.getName());

	private String signerCert;
	private String content;
	private String csp_provider;
	private transient X509Certificate certificate;
	private byte[] decodedContent;

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public byte[] getDecodeContent()
	{
		return this.decodedContent;
	}

	public String getCspProvider()
	{
		return csp_provider;
	}

	@Override
	public String toString()
	{
		return "PKCS7Request{" +
				"signerCert=" + certificate.getSerialNumber() +
				", content=" + decodedContent.length +
				", csp_provider='" + csp_provider + '\'' +
				'}';
	}

	/**
	 * Any failure to turn signerCert into a certificate is logged and rethrown as a ModelException
	 * whose message is the key itself. The content is decoded only after that, so bad certificate
	 * input stops parsing first.
	 */
	public void parseRequest() throws ModelException
	{
		try
		{
			this.certificate = CertUtils.getCertificate(signerCert);
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ModelException("error.request.cert-not-found");
		}
		this.decodedContent = Base64.getDecoder().decode(this.content);
	}

}
