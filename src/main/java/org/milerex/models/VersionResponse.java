package org.milerex.models;

/**
 * The Class VersionResponse.
 */
public class VersionResponse {

	/** The version. */
	private String version;

	/** The http methods. */
	private String httpMethods;

	/** The content types. */
	private String contentTypes;

	/** The signature types. */
	private String signatureTypes;

	/** The selector available. */
	private boolean selectorAvailable;

	/** The hash algorithms. */
	private String hashAlgorithms;

	/**
	 * Sets the version.
	 *
	 * @param version
	 *            the new version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Sets the http methods.
	 *
	 * @param httpMethods
	 *            the new http methods
	 */
	public void setHttpMethods(String httpMethods) {
		this.httpMethods = httpMethods;
	}

	/**
	 * Sets the content types.
	 *
	 * @param contentTypes
	 *            the new content types
	 */
	public void setContentTypes(String contentTypes) {
		this.contentTypes = contentTypes;
	}

	/**
	 * Sets the signature types.
	 *
	 * @param signatureTypes
	 *            the new signature types
	 */
	public void setSignatureTypes(String signatureTypes) {
		this.signatureTypes = signatureTypes;
	}

	/**
	 * Sets the selector available.
	 *
	 * @param selectorAvailable
	 *            the new selector available
	 */
	public void setSelectorAvailable(boolean selectorAvailable) {
		// A plain boolean, so it reads as false until set, while the string fields stay null.
		this.selectorAvailable = selectorAvailable;
	}

	/**
	 * Sets the hash algorithms.
	 *
	 * @param hashAlgorithms
	 *            the new hash algorithms
	 */
	public void setHashAlgorithms(String hashAlgorithms) {
		this.hashAlgorithms = hashAlgorithms;
	}

	@Override
	public String toString() {
		// Used for logging. String fields appear in single quotes and the boolean is printed bare,
		// so an unset string shows as 'null'.
		return "VersionResponse{" + "version='" + version + '\'' + ", httpMethods='" + httpMethods + '\'' + ", contentTypes='" + contentTypes + '\'' + ", signatureTypes='" + signatureTypes
				+ '\'' + ", selectorAvailable=" + selectorAvailable + ", hashAlgorithms='" + hashAlgorithms + '\'' + '}';
	}
}
