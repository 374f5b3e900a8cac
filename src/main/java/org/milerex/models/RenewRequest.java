/*
 * Takes a renewal request whose string fields hold encrypted values; parseRequest decrypts them
 * with Util.decrypt into maps, certificates and a RenewStatus. Only the renew data may fail
 * silently, and every other decrypt or parse failure propagates. toString reads oldCertificate, so
 * it is valid only after a successful parse. getGetServerTime returns its field without decrypting
 * it.
 */
package org.milerex.models;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.log4j.Logger;
import org.milerex.enums.RenewStatus;
import org.milerex.util.CertUtils;
import org.milerex.util.Util;

public class RenewRequest
{
	private static final Logger LOGGER = Logger.getLogger(RenewRequest.class.getName());

	private String init_args;
	private String getJNLPParams;
	private String getRenewData;
	private String getRenewCert;
	private String getCertOnCard;
	private String getRenewStatus;
	private String getServerTime;
	private Map<String, String> initArgs;
	private Map<String, String> jnlpParams;
	private Map<String, String> renewData;
	private transient X509Certificate renewCertificate, oldCertificate;
	private RenewStatus renewStatus;

	public String getGetServerTime()
	{
		return this.getServerTime;
	}

	public Map<String, String> getInitArgs()
	{
		return this.initArgs;
	}

	public Map<String, String> getJnlpParams()
	{
		return this.jnlpParams;
	}

	public Map<String, String> getRenewData()
	{
		return this.renewData;
	}

	public X509Certificate getRenewCertificate()
	{
		return renewCertificate;
	}

	public X509Certificate getOldCertificate()
	{
		return this.oldCertificate;
	}

	public RenewStatus getRenewStatus()
	{
		return this.renewStatus;
	}

	@Override
	public String toString()
	{
		return "RenewRequest{" +
				"initArgs=" + initArgs +
				", jnlpParams=" + jnlpParams +
				", renewData=" + renewData +
				", renewCertificate=" + (renewCertificate == null ? null : renewCertificate.getSerialNumber()) +
				", oldCertificate=" + oldCertificate.getSerialNumber() +
				", renewStatus=" + renewStatus +
				'}';
	}

	public void parseRequest() throws Exception
	{
		// Init args and JNLP parameters are required, so any exception here ends parsing.
		this.initArgs = Util.getMap(Util.decrypt(init_args));
		this.jnlpParams = Util.getMap(Util.decrypt(getJNLPParams));

		try
		{
			// Renew data may be absent or may fail to decode. Either way renewData stays null, and
			// failures are only logged at info level.
			if (this.getRenewData != null)
			{
				this.renewData = Util.getMap(Util.decrypt(getRenewData));
			}
		}
		catch (Exception e)
		{
			LOGGER.info(e.getMessage(), e);
		}

		this.oldCertificate = CertUtils.getCertificate(Util.decrypt(getCertOnCard));

		// The decrypted status, compared ignoring case, selects the request branch or the update
		// branch. In each branch "renew" is checked before "rekey", so if both contain "true" the
		// renew status wins. A missing key becomes the string "null" through String.valueOf, so
		// the lookup does not throw.
		final String status = Util.decrypt(getRenewStatus);
		if (status.equalsIgnoreCase("WAIT_FOR_RENEW_REQUEST"))
		{
			if (String.valueOf(jnlpParams.get("renew")).contains("true"))
			{
				renewStatus = RenewStatus.RENEW_REQUEST;
			}
			else if (String.valueOf(jnlpParams.get("rekey")).contains("true"))
			{
				renewStatus = RenewStatus.REKEY_REQUEST;
			}
		}
		else if (status.equalsIgnoreCase("WAIT_FOR_CARD_UPDATE"))
		{
			// Only the card-update branch decrypts the renewed certificate. Request states leave
			// it null, and toString then prints null for it.
			renewCertificate = CertUtils.getCertificate(Util.decrypt(getRenewCert));
			if (String.valueOf(jnlpParams.get("renew")).contains("true"))
			{
				renewStatus = RenewStatus.RENEW_UPDATE;
			}
			else if (String.valueOf(jnlpParams.get("rekey")).contains("true"))
			{
				renewStatus = RenewStatus.REKEY_UPDATE;
			}
		}

		// Any other status, or neither flag containing "true", leaves renewStatus null and throws
		// with the message key. Example: WAIT_FOR_RENEW_REQUEST with rekey=true and no renew gives
		// REKEY_REQUEST.
		if (renewStatus == null)
		{
			throw new Exception("error.renew.cert-status-unsupported");
		}
	}

}
