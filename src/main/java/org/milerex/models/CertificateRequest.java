/*
 * Holds a certificate listing request: an optional Selector and a flag for showing valid
 * certificates that defaults to true. parseRequest only validates the selector's key-usage names
 * and changes no field.
 */
package org.milerex.models;

import org.milerex.configuration.Configuration;
import org.milerex.exceptions.ModelException;

public class CertificateRequest
{
	private Selector selector;
	private boolean showValidCerts = true;

	public Selector getSelector()
	{
		return selector;
	}

	public boolean isShowValidCerts()
	{
		return showValidCerts;
	}

	@Override
	public String toString()
	{
		return "CertificateRequest{" +
				"selector=" + selector +
				", showValidCerts=" + showValidCerts +
				'}';
	}

	/**
	 * Passes when the selector or its key-usage list is null. Each name must match one of nine
	 * key-usage names, ignoring case, and the first other name throws. Example:
	 * ["DigitalSignature", "sign"] accepts the first and throws on "sign" with the localized
	 * message.
	 */
	public void parseRequest() throws ModelException
	{
		if (selector == null)
		{
			return;
		}
		if (selector.getKeyUsages() != null)
		{
			for (String keyUsage : selector.getKeyUsages())
			{
				if (keyUsage.equalsIgnoreCase("digitalSignature")
						|| keyUsage.equalsIgnoreCase("nonRepudiation")
						|| keyUsage.equalsIgnoreCase("dataEncipherment")
						|| keyUsage.equalsIgnoreCase("decipherOnly")
						|| keyUsage.equalsIgnoreCase("encipherOnly")
						|| keyUsage.equalsIgnoreCase("keyAgreement")
						|| keyUsage.equalsIgnoreCase("keyEncipherment")
						|| keyUsage.equalsIgnoreCase("keyCertSign")
						|| keyUsage.equalsIgnoreCase("crlSign"))
				{
					continue;
				}
				throw new ModelException(Configuration.getLangResource().getString("error.request.unsupported-keyusage-filter"));
			}
		}
	}
}
