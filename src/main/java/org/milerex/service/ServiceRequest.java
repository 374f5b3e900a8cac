package org.milerex.service;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.milerex.enums.RequestType;
import org.milerex.exceptions.ServiceException;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;

/**
 * The Class ServiceRequest.
 */
public class ServiceRequest {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(ServiceRequest.class.getName());

	/** The options. */
	private static final String OPTIONS = "OPTIONS";

	/** The method. */
	private String method;

	/** The path. */
	private Path path;

	/** The origin. */
	private String origin;

	/** The request body. */
	private byte[] requestBody;

	/** The request type. */
	private RequestType requestType;

	/**
	 * Instantiates a new service request.
	 *
	 * @param request
	 *            the request
	 * @throws ServiceException
	 *             if the request body cannot be read
	 */
	public ServiceRequest(Request request) throws ServiceException {

		// Origin is null when the header is absent.
		method = request.getMethod();
		path = request.getPath();
		origin = request.getValue("Origin");

		try {

			// The whole body is read into memory here, which consumes the stream. Afterwards the
			// body is only available through getRequestBody. A read failure becomes a
			// ServiceException.
			requestBody = IOUtils.toByteArray(request.getInputStream());

		} catch (IOException e) {

			LOGGER.error(e.getMessage());
			throw new ServiceException(e);
		}

		requestType = checkRequestType();
	}

	/**
	 * Gets the request type.
	 *
	 * @return the request type
	 */
	public RequestType getRequestType() {
		return requestType;
	}

	/**
	 * Gets the request body.
	 *
	 * @return the request body
	 */
	public byte[] getRequestBody() {
		return requestBody;
	}

	/**
	 * Gets the origin.
	 *
	 * @return the origin
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * Check request type.
	 *
	 * @return the request type
	 */
	private RequestType checkRequestType() {

		// Method and path are compared ignoring case, but the path must match exactly, so
		// "/version/" falls through.
		if (method.equalsIgnoreCase("GET") && path.getPath().equalsIgnoreCase("/version")) {

			return RequestType.VERSION;

		} else if (method.equalsIgnoreCase("GET") && path.getPath().equalsIgnoreCase("/status")) {

			return RequestType.STATUS;

		} else if (method.equalsIgnoreCase(OPTIONS) && path.getPath().equalsIgnoreCase("/sign")) {

			// OPTIONS on any of the four POST endpoints maps to one type, so all of them share one
			// OPTIONS handling.
			return RequestType.OPTIONS;

		} else if (method.equalsIgnoreCase(OPTIONS) && path.getPath().equalsIgnoreCase("/getsigner")) {

			return RequestType.OPTIONS;

		} else if (method.equalsIgnoreCase(OPTIONS) && path.getPath().equalsIgnoreCase("/renew")) {

			return RequestType.OPTIONS;

		} else if (method.equalsIgnoreCase(OPTIONS) && path.getPath().equalsIgnoreCase("/close")) {

			return RequestType.OPTIONS;

		} else if (method.equalsIgnoreCase(OPTIONS) && path.getPath().equalsIgnoreCase("/pkcs7")) {

			return RequestType.OPTIONS;

		} else if (method.equalsIgnoreCase("POST") && path.getPath().equalsIgnoreCase("/getsigner")) {

			return RequestType.GETSIGNER;

		} else if (method.equalsIgnoreCase("POST") && path.getPath().equalsIgnoreCase("/sign")) {

			return RequestType.SIGN;

		} else if (method.equalsIgnoreCase("POST") && path.getPath().equalsIgnoreCase("/renew")) {

			return RequestType.RENEW;

		} else if (method.equalsIgnoreCase("POST") && path.getPath().equalsIgnoreCase("/close")) {

			return RequestType.CLOSE;

		} else if (method.equalsIgnoreCase("POST") && path.getPath().equalsIgnoreCase("/pkcs7")) {

			return RequestType.PKCS7;
		} else {

			// Any other combination, including OPTIONS on /version or /status, yields null, which
			// callers must handle.
			return null;
		}
	}
}
