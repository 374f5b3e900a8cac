/*
 * Holds optional issuer, akis and key-usage filter lists. The getters return the stored lists
 * themselves, and any list may be null when absent.
 */
package org.milerex.models;

import java.util.List;

public class Selector
{
	private List<String> issuers;
	private List<String> akis;
	private List<String> keyUsages;

	public List<String> getIssuers()
	{
		return issuers;
	}

	public List<String> getAkis()
	{
		return akis;
	}

	public List<String> getKeyUsages()
	{
		return keyUsages;
	}

	@Override
	public String toString()
	{
		return "Selector{" +
				"issuers=" + issuers +
				", akis=" + akis +
				", keyUsages=" + keyUsages +
				'}';
	}
}
