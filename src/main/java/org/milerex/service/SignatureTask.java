/*
 * Serves one HTTP request per task for a local signing service. run() reads the request through
 * ServiceRequest, switches on its RequestType, and answers each branch with a JSON body through
 * sendHttpResponse, which also closes the response. Certificate choice and sign confirmation are
 * JavaFX dialogs started with Platform.runLater. The worker thread blocks on the static lock until
 * the dialog code notifies it, then reads the static selectedIndex or isConfirmed. Card work goes
 * through CardManager, after getVendor picks a Vendor and getPin authenticates with up to three
 * PIN tries.
 */
package org.milerex.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.HttpStatus;
import org.milerex.enums.OS;
import org.milerex.enums.RenewStatus;
import org.milerex.enums.RequestType;
import org.milerex.enums.Vendor;
import org.milerex.exceptions.ModelException;
import org.milerex.exceptions.ServiceException;
import org.milerex.exceptions.SignApiException;
import org.milerex.exceptions.UtilException;
import org.milerex.exceptions.ValidationException;
import org.milerex.javafx.CardPINHandler;
import org.milerex.javafx.ChooseCertController;
import org.milerex.javafx.ChooseCertControllerUbuntu;
import org.milerex.javafx.ConfirmSignController;
import org.milerex.models.CertificateRequest;
import org.milerex.models.CertificateResponse;
import org.milerex.models.PKCS7Request;
import org.milerex.models.PKCS7Response;
import org.milerex.models.RenewRequest;
import org.milerex.models.RenewResponse;
import org.milerex.models.SignRequest;
import org.milerex.models.SignResponse;
import org.milerex.models.UpdateResponse;
import org.milerex.models.VersionResponse;
import org.milerex.signs.SignAPIFactory;
import org.milerex.signs.SignatureAPI;
import org.milerex.signs.pkcs11.CardManager;
import org.milerex.signs.pkcs11.P11Libs;
import org.milerex.util.CertUtils;
import org.milerex.util.Util;
import org.milerex.validation.Validator;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

/*
 * This class handles incoming service requests and sends
 * responses with the corresponding data
 */
public class SignatureTask implements Runnable {

	// STATIC FINAL VARIABLES
	private static final String SESSION_ID = "[SESSION ID : ";
	/**
	 * One logger is shared by all tasks; sendHttpResponse prefixes its lines with the session ID.
	 */
	private static final Logger LOGGER = Logger.getLogger(SignatureTask.class.getName());
	/**
	 * Resource key passed to Util.getMessage to fill the reason text of each successful GETSIGNER,
	 * SIGN, RENEW and PKCS7 response.
	 */
	private static final String RESPONSE_SUCCESS = "response.success";

	// STATUS
	private static final String FAILED = "failed";

	// ERROR MESSAGES
	private static final String ERROR_REQUEST_BAD_TYPE = "error.request.bad-type";

	// OTHER
	private static final Object lock = new Object();
	/**
	 * The request and response belong to one connection. sendHttpResponse closes the response, so
	 * each path through run() sends exactly one response.
	 */
	private final Request request;
	/**
	 * Used only to tag log lines written by sendHttpResponse.
	 */
	private final int sessionID;
	private Response response;
	/**
	 * Set from the request at the start of run() and echoed in Access-Control-Allow-Origin. It
	 * stays unset if ServiceRequest throws before it is assigned.
	 */
	private String origin;
	/**
	 * Static, so every SignatureTask shares it. The dialog code in chooseCertificate writes the
	 * index of the picked certificate here, with -1 meaning canceled or failed to load. The
	 * waiting caller reads it after wait returns.
	 */
	private static int selectedIndex;
	/**
	 * Static like selectedIndex; the dialog in showConfirmationWindow sets it from its
	 * controller's answer.
	 */
	private static boolean isConfirmed;

	// CONSTRUCTOR
	public SignatureTask(Request request, Response response, int sessionID) {
		// The constructor only stores its arguments; all work happens in run().
		this.request = request;
		this.response = response;
		this.sessionID = sessionID;
	}

	// METHODS
	@Override
	public void run() {

		// Create gson
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		// Only ServiceException reaches the outer catch, which gives a 400. GETSIGNER, SIGN, RENEW
		// and PKCS7 catch their own errors and answer 500.
		try {

			// Parsing the request here can throw ServiceException, which the outer catch answers
			// with a bad-request response.
			ServiceRequest serviceRequest = new ServiceRequest(request);

			// Get origin
			this.origin = serviceRequest.getOrigin();

			// Get request body
			String requestBody = new String(serviceRequest.getRequestBody());

			// Get request type
			RequestType requestType = serviceRequest.getRequestType();

			// A null type is turned into a ServiceException so the outer catch answers 400; a
			// switch on a null enum would otherwise throw NullPointerException.
			if (requestType == null) {
				throw new ServiceException(ERROR_REQUEST_BAD_TYPE);
			}

			// Switch request type
			switch (requestType) {

			// Reports fixed capabilities plus the configured version; the request body is not
			// used.
			case VERSION:
				// VERSION -> return actual version of the signature service

				// Create response
				VersionResponse versionResponse = new VersionResponse();
				versionResponse.setVersion(Configuration.getVersion());
				versionResponse.setHttpMethods("GET, POST");
				versionResponse.setContentTypes("data, digest");
				versionResponse.setSignatureTypes("signature");
				versionResponse.setSelectorAvailable(true);
				versionResponse.setHashAlgorithms("SHA1, SHA256, SHA384, SHA512");

				// Send data to plugin
				sendHttpResponse(gson.toJson(versionResponse).getBytes(),
						Status.OK.code, Status.OK.description);

				break;

			// gson.toJson("") produces an empty JSON string, two quote characters, so the body
			// length is 2, not 0.
			case STATUS:
				// STATUS -> return status response; the connection is alive
				sendHttpResponse(gson.toJson("").getBytes(), Status.OK.code,
						Status.OK.description);

				break;

			// Lists the certificates matching the request's selector, lets the user pick one, and
			// returns the chain of the picked certificate.
			case GETSIGNER:
				// GETSIGNER -> return the certificate chain of the chosen
				// certificate

				LOGGER.info("Start get certificate");

				CertificateResponse certificateResponse = null;

				try {

					// Parse request
					CertificateRequest certificateRequest = gson.fromJson(
							requestBody, CertificateRequest.class);
					// parseRequest may throw ModelException, which the catch below answers as a
					// failed 500 response.
					certificateRequest.parseRequest();

					// API factory to get a SignatureAPI by which
					// signing operations can be made
					SignAPIFactory signApiFactory = new SignAPIFactory();
					SignatureAPI signatureApi = signApiFactory
							.getApi(Configuration.getSignAPI());

					// Get certificates matching the selector
					Set<X509Certificate> certificates = signatureApi
							.getCertificates(certificateRequest.getSelector(),
									true);
					List<X509Certificate> certList;

					// The dialog's index refers to a list copied from this same set, so certList
					// must come from the same unchanged set to line up with it.
					certList = new ArrayList<X509Certificate>(certificates);

					// Choose certificate
					chooseCertificate(certificates);
					// chooseCertificate blocks until the dialog code notifies, so selectedIndex
					// already holds this dialog's result here.
					X509Certificate selectedCert = null;

					// Check if certificate is selected
					if (selectedIndex != -1) {
						selectedCert = certList.get(selectedIndex);
					} else {
						// -1 covers both a user cancel and a dialog load failure; both end as a
						// failed 500 response with the error.user-canceled key.
						throw new ServiceException("error.user-canceled");
					}

					// Build response
					certificateResponse = new CertificateResponse();
					certificateResponse.setStatus("ok");
					certificateResponse.setReasonCode(HttpStatus.OK);
					certificateResponse.setReasonText(Util
							.getMessage(RESPONSE_SUCCESS));
					certificateResponse.setChain(CertUtils
							.getCertificateChain(selectedCert));

					// Send data to plugin
					sendHttpResponse(gson.toJson(certificateResponse).getBytes(),
							Status.OK.code, Status.OK.description);

					LOGGER.info("Get certificate response: "
							+ certificateResponse.getReasonText());

				} catch (ServiceException | ModelException | SignApiException
						| UtilException e) {

					// Log error
					LOGGER.error(e.getMessage(), e);

					// A new response object is built so that fields set on the success path, such
					// as status ok before a chain failure, do not appear in the failure body.
					certificateResponse = new CertificateResponse();
					certificateResponse.setStatus(FAILED);
					certificateResponse
							.setReasonCode(HttpStatus.INTERNAL_SERVER_ERROR);
					certificateResponse.setReasonText(Util.getMessage(e
							.getMessage()));

					// Send data to plugin
					sendHttpResponse(gson.toJson(certificateResponse).getBytes(),
							Status.INTERNAL_SERVER_ERROR.code,
							Status.INTERNAL_SERVER_ERROR.description);

					LOGGER.info("Get certificate response: "
							+ certificateResponse.getReasonText());
				}

				break;

			// The response is sent before shutdown because System.exit(0) ends the JVM; the break
			// below is never reached.
			case CLOSE:

				LOGGER.info("Closing BISS...");

				// Send data to plugin
				sendHttpResponse(gson.toJson("Signing service successfully closed!")
						.getBytes(), Status.OK.code, Status.OK.description);
				
				// Closing service
				BissServer.closeServer();

				System.exit(0);

				break;

			// Signs each Base64 content. Before signing it checks the server certificate and each
			// content's server signature, and optionally gets the user's confirmation.
			case SIGN:
				// SIGN -> return signature or signatures in order
				// of
				// the sent request

				LOGGER.info("Start signing");

				SignResponse signResponse = null;

				try {

					// Parse request
					SignRequest signRequest = gson.fromJson(requestBody,
							SignRequest.class);
					signRequest.parseRequest();

					Date date = new Date();
					// Continues when no certificate was sent, or when the current time lies
					// between notBefore and notAfter. A certificate that expired yesterday fails
					// the after test and falls to the else branch, which throws valid.cert.msg.
					if (signRequest.getCertificate() == null || !(date.before(signRequest.getCertificate()
							.getNotBefore())
							|| date.after(signRequest.getCertificate()
									.getNotAfter()))) {

						// API factory to get a SignatureAPI by which
						// signing operations can be made
						SignAPIFactory signApiFactory = new SignAPIFactory();
						SignatureAPI signatureApi = signApiFactory
								.getApi(Configuration.getSignAPI());

						X509Certificate certificate = signRequest
								.getCertificate();

						// With no certificate in the request, the user picks from all certificates
						// (null selector), using the same index rules as GETSIGNER.
						if (certificate == null) {
							Set<X509Certificate> certificates = signatureApi
									.getCertificates(null, true);
							List<X509Certificate> certList = 
									new ArrayList<X509Certificate>(certificates);

							chooseCertificate(certificates);

							if (selectedIndex == -1) {
								throw new ServiceException("error.user-canceled");
							}
							certificate = certList.get(selectedIndex);
						}

						String[] contents = signRequest.getContents();
						String hashAlgorithm = signRequest.getHashAlgorithm();

						// Create an array of the contents
						byte[][] digestedContents = new byte[contents.length][];

						// Get data from request
						for (int i = 0; i < contents.length; i++) {
							// An invalid Base64 string throws IllegalArgumentException, which the
							// catch below turns into a failed response.
							digestedContents[i] = Base64.getDecoder().decode(contents[i]);
						}

						// Every content must pass both checks before anything is signed, and the
						// first failure aborts the whole request. The trust check on the server
						// certificate repeats on each pass; with zero contents neither check runs.
						for (int i = 0; i < digestedContents.length; i++) {

							// Validate server certificate and signed
							// contents
							Validator validator = new Validator();

							// First validate server certificate
							boolean isCertValid = validator
									.isTrusted(signRequest
											.getServerCertificate());
							if (!isCertValid) {
								LOGGER.error("The server certificate is NOT valid.");
								throw new ServiceException(
										"error.request.certificate-not-valid");
							}

							// Then validate signed contents
							boolean isValid = validator.validate(
									digestedContents[i], signRequest
											.getSignedContent().get(i),
									signRequest.getServerCertificate(),
									hashAlgorithm);

							// Decoded content i is checked against signedContent element i, so
							// both lists are read in the same order.
							if (!isValid) {
								LOGGER.error("The server certificate and the signed contents are NOT valid.");
								throw new ServiceException(
										"error.request.signature-not-valid");
							}

						}

						// Show info and get client confirmation
						String confirmText = signRequest.getConfirmText();

						// With no confirm text the dialog is skipped and signing goes ahead
						// without user confirmation.
						if (confirmText != null) {

							// The value "hash" selects a mode in which the dialog shows the first
							// content exactly as sent, still Base64, instead of a text.
							if (signRequest.getConfirmText().equalsIgnoreCase(
									"hash")) {
								showConfirmationWindow(contents[0],
										signRequest.getAdditionalConfirmText(),
										confirmText);
							} else {
								showConfirmationWindow(
										signRequest.getConfirmText(),
										signRequest.getAdditionalConfirmText(),
										confirmText);
							}

							// Check confirmation
							if (!isConfirmed) {
								// isConfirmed was written on the JavaFX thread before it notified
								// this thread.
								LOGGER.error("Hash or text is not confirmed");
								throw new ServiceException(
										"error.hash-not-confirmed");
							}
						}

						// Sign data
						byte[][] signedData = signatureApi.sign(
								digestedContents, certificate,
								signRequest.getHashAlgorithm());

						// Build response
						signResponse = new SignResponse();
						signResponse.setStatus("ok");
						signResponse.setReasonCode(HttpStatus.OK);
						signResponse.setReasonText(Util
								.getMessage(RESPONSE_SUCCESS));
						signResponse.setSignatures(signedData);

						// Send data to plugin
						sendHttpResponse(gson.toJson(signResponse).getBytes(),
								Status.OK.code, Status.OK.description);

						LOGGER.info("End of signing: "
								+ signResponse.getReasonText());

					} else {
						// Reached only when the request carried a certificate outside its validity
						// window.
						throw new SignApiException("valid.cert.msg");
					}

				} catch (ModelException | SignApiException | ServiceException
						| ValidationException | IllegalArgumentException e) {

					// Log error
					LOGGER.error(Util.getMessage(e.getMessage()), e);

					signResponse = new SignResponse();
					signResponse.setStatus(FAILED);
					signResponse
							.setReasonCode(HttpStatus.INTERNAL_SERVER_ERROR);
					// The exception message is passed through Util.getMessage, the same lookup
					// used for RESPONSE_SUCCESS.
					signResponse.setReasonText(Util.getMessage(e.getMessage()));

					// Send data to plugin
					sendHttpResponse(
							gson.toJson(signResponse).getBytes(),
							Status.INTERNAL_SERVER_ERROR.code,
							Status.INTERNAL_SERVER_ERROR.description);

					LOGGER.info("End of signing: "
							+ signResponse.getReasonText());
				}

				break;

			// Works on the card holding oldCertificate. The REQUEST statuses return signed data
			// for a new certificate order; the UPDATE statuses write the issued renewCertificate
			// to the card.
			case RENEW:

				LOGGER.info("Start renew operation");

				// Created before the try so the catch fills the same object. Fields set before a
				// failure, such as PKCS7 data when PKCS10 generation fails, stay in the failed
				// body.
				RenewResponse renewResponse = new RenewResponse();

				try {

					RenewRequest renewRequest = gson.fromJson(requestBody,
							RenewRequest.class);
					renewRequest.parseRequest();

					X509Certificate oldCertificate = renewRequest
							.getOldCertificate();
					// The provider name comes from the init args under cert_csp. A missing entry
					// leaves provider null, getVendor then throws, and the generic catch below
					// handles it.
					String provider = renewRequest.getInitArgs().get(
							"cert_csp");
					RenewStatus renewStatus = renewRequest.getRenewStatus();

					// The renew status is passed because getVendor maps one provider name to a
					// different vendor when rekeying.
					Vendor vendor = getVendor(provider, renewStatus);

					P11Libs p11Libs = new P11Libs();
					// The vendor selects the PKCS#11 library that loadToken opens for the card
					// holding oldCertificate.
					String library = p11Libs.getVendorLib(vendor);

					// Use token to sign pkcs7
					CardManager cardManager = new CardManager();

					// Load the token
					cardManager.loadToken(library, oldCertificate);

					// Get pin
					String pin = getPin(cardManager, oldCertificate);

					X509Certificate renewCertificate = renewRequest
							.getRenewCertificate();

					// RENEW_REQUEST falls through into REKEY_REQUEST's code. Only the REKEY check
					// inside adds PKCS10 data.
					switch (renewStatus) {
					case RENEW_REQUEST:
					case REKEY_REQUEST:

						// Generating PKCS7CmcCertReq
						Map<String, String> renewData = renewRequest
								.getRenewData();

						// Builds a fixed declaration text around the old subject DN, the start
						// date from the jnlp param renew_start_date_lat, the access_restriction
						// flag shown as one of two fixed words, and renewData.toString(). The card
						// signs these bytes as the PKCS7 content with SHA-256.
						String stringForSign = "ИНФОРМАЦИЯ ЗА ЕЛЕКТРОННИЯ ПОДПИС ";
						stringForSign += oldCertificate.getSubjectDN()
								.getName();
						stringForSign += " Декларирам, че няма промяна в нито едно от полетата на данните, удостоверени в електронния подпис.";
						stringForSign += " Новият ел. подпис ще е валиден от: "
								+ renewRequest.getJnlpParams().get(
										"renew_start_date_lat");
						stringForSign += " Валидност на новия ел. подпис (в години): 365 ";
						// access_restriction must be present; a missing value makes equals throw,
						// and the request fails through the generic catch.
						stringForSign += " Желая ограничен достъп: "
								+ (renewData.get("access_restriction").equals(
										"true") ? "ДА" : "НЕ");
						stringForSign += " ДАННИ ЗА ИЗДАВАНЕ НА ЕЛЕКТРОННА ФАКТУРА ";
						stringForSign += renewData.toString();

						// Sign pkcs7
						byte[] pkcs7 = cardManager.signPKCS7(oldCertificate,
								stringForSign.getBytes(), "SHA-256",
								p11Libs.getSignAlg(vendor), pin.toCharArray());

						LOGGER.info("PKCS7 Created");

						// Build response
						renewResponse.setPKCS7Data(pkcs7);
						// The serial is sent as BigInteger two's-complement bytes. For example,
						// serial 255 gives the two bytes 0x00 0xFF because a sign byte is kept.
						renewResponse.setSerialNumber(oldCertificate
								.getSerialNumber().toByteArray());

						// Generating PKCS10CertReq
						if (renewStatus == RenewStatus.REKEY_REQUEST) {

							// The cast requires an RSA key; any other key type throws
							// ClassCastException, which the generic catch reports as failed.
							RSAPublicKey rsaPublicKey = (RSAPublicKey) oldCertificate
									.getPublicKey();
							DateFormat dateFormat = new SimpleDateFormat(
									"yyyyMMddHHmmss");

							// Newline-separated key=value lines. The challenge embeds the current
							// time as 14 digits, and certs_key_length is the modulus bit length,
							// for example 2048 for a 2048-bit key.
							String keyPairData = "certs_sc_nr="
									+ cardManager.getCardSerialN() + "\n"
									+ "certs_challenge=B-Trust "
									+ dateFormat.format(new Date())
									+ " Challenge\n" + "certs_key_length="
									+ rsaPublicKey.getModulus().bitLength()
									+ "\n" + "certs_csp=" + provider;

							// Create pkcs10
							byte[] pkcs10Data = cardManager.generatePKCS10(
									oldCertificate, p11Libs.getSignAlg(vendor),
									p11Libs.getSignAlgString(vendor),
									pin.toCharArray());

							// Build response
							renewResponse.setPKCS10Data(pkcs10Data);
							renewResponse.setKeyPairData(keyPairData.getBytes());
							// toByteArray keeps a leading sign byte when the top bit is set, so a
							// 2048-bit modulus gives 257 bytes.
							renewResponse.setKeyPairModule(rsaPublicKey.getModulus().toByteArray());
						}

						break;
					// Writes the issued renewCertificate to the card in place of oldCertificate;
					// REKEY_UPDATE does the same through rekeyCertificate.
					case RENEW_UPDATE:
						cardManager.renewCertificate(oldCertificate,
								renewCertificate, pin.toCharArray());
						break;
					case REKEY_UPDATE:
						cardManager.rekeyCertificate(oldCertificate,
								renewCertificate, pin.toCharArray());
						break;
					// Any other status does no card work but still reaches the success response
					// below.
					default:
						break;
					}

					// Set success status
					renewResponse.setStatus("ok");
					renewResponse.setReasonCode(HttpStatus.OK);
					renewResponse.setReasonText(Util
							.getMessage(RESPONSE_SUCCESS));

					// Send data to plugin
					sendHttpResponse(gson.toJson(renewResponse).getBytes(), Status.OK.code,
							Status.OK.description);

				} catch (Exception e) {

					// Log error
					LOGGER.error(e.getMessage(), e);

					// Any failure in this branch, including runtime exceptions, ends as a 500 with
					// status failed.
					renewResponse.setStatus(FAILED);
					renewResponse
							.setReasonCode(HttpStatus.INTERNAL_SERVER_ERROR);
					renewResponse.setReasonText(Util.getMessage(e.getMessage()));

					// Send data to plugin
					sendHttpResponse(gson.toJson(renewResponse).getBytes(),
							Status.INTERNAL_SERVER_ERROR.code,
							Status.INTERNAL_SERVER_ERROR.description);

				}

				LOGGER.info("End of renew operation: "
						+ renewResponse.getReasonText());

				break;
			// Signs the request's decoded content with the card key of the given certificate. It
			// uses the vendor's digest algorithm, not the fixed SHA-256 used by RENEW.
			case PKCS7:

				LOGGER.info("Start PKCS7 operation");

				PKCS7Response pkcs7Response = new PKCS7Response();

				try {

					PKCS7Request pkcs7Request = gson.fromJson(requestBody,
							PKCS7Request.class);
					pkcs7Request.parseRequest();

					X509Certificate certificate = pkcs7Request.getCertificate();
					// A null renew status means the REKEY_REQUEST-only vendor mapping in getVendor
					// never applies here.
					Vendor vendor = getVendor(pkcs7Request.getCspProvider(), null);

					P11Libs p11Libs = new P11Libs();
					CardManager cardManager = new CardManager();
					cardManager.loadToken(p11Libs.getVendorLib(vendor), certificate);

					String pin = getPin(cardManager, certificate);

					byte[] pkcs7 = cardManager.signPKCS7(certificate,
							pkcs7Request.getDecodeContent(),
							p11Libs.getDigestAlgorithm(vendor),
							p11Libs.getSignAlg(vendor), pin.toCharArray());

					// Build response
					pkcs7Response.setStatus("ok");
					pkcs7Response.setReasonCode(HttpStatus.OK);
					pkcs7Response.setReasonText(Util
							.getMessage(RESPONSE_SUCCESS));
					pkcs7Response.setSerialNumber(certificate.getSerialNumber()
							.toByteArray());
					pkcs7Response.setPKCS7Data(pkcs7);

					// Send data to plugin
					sendHttpResponse(gson.toJson(pkcs7Response).getBytes(), Status.OK.code,
							Status.OK.description);

				} catch (Exception e) {

					// Log error
					LOGGER.error(e.getMessage(), e);

					pkcs7Response.setStatus(FAILED);
					pkcs7Response
							.setReasonCode(HttpStatus.INTERNAL_SERVER_ERROR);
					pkcs7Response.setReasonText(Util.getMessage(e.getMessage()));

					// Send data to plugin
					sendHttpResponse(gson.toJson(pkcs7Response).getBytes(),
							Status.INTERNAL_SERVER_ERROR.code,
							Status.INTERNAL_SERVER_ERROR.description);
				}

				LOGGER.info("End of PKCS7 operation");

				break;
			// Answers an OPTIONS request with an empty body; sendHttpResponse still adds the
			// Access-Control headers.
			case OPTIONS:

				// Send OK response
				sendHttpResponse(null, Status.OK.code, Status.OK.description);

				break;
			// A type without its own case gets the same 400 body as the outer catch.
			default:
				UpdateResponse updateResponse = new UpdateResponse();
				updateResponse.setReasonCode(Status.BAD_REQUEST);
				updateResponse.setReasonText(ERROR_REQUEST_BAD_TYPE);
				updateResponse.setReasonMessage(Util
						.getMessage(ERROR_REQUEST_BAD_TYPE));

				// Send data to plugin
				sendHttpResponse(gson.toJson(updateResponse).getBytes(),
						Status.BAD_REQUEST.code, Status.BAD_REQUEST.description);
				break;
			}

		} catch (ServiceException e) {
			UpdateResponse updateResponse;
			// Log error
			LOGGER.error(new StringBuilder("Bad request : ")
							.append(e.getMessage()).toString(), e);

			updateResponse = new UpdateResponse();
			updateResponse.setReasonCode(Status.BAD_REQUEST);
			updateResponse.setReasonText(ERROR_REQUEST_BAD_TYPE);
			updateResponse.setReasonMessage(Util.getMessage(ERROR_REQUEST_BAD_TYPE));

			// Send data to plugin
			sendHttpResponse(gson.toJson(updateResponse).getBytes(),
					Status.BAD_REQUEST.code, Status.BAD_REQUEST.description);
		}

	}

	/*
	 * The card vendor of a provider name; siemens rekeys with another library
	 */
	private Vendor getVendor(String provider, RenewStatus renewStatus)
			throws ServiceException {

		// equals is called on provider, so a null name throws NullPointerException rather than the
		// unsupported-vendor error. Matching is exact and case-sensitive.
		if (provider.equals("gemalto")) {
			return Vendor.GEMALTO;
		} else if (provider.equals("cryptovision")) {
			return Vendor.CRYPTOVISION;
		} else if (provider.equals("siemens")
				&& !(renewStatus == RenewStatus.REKEY_REQUEST)) {
			// This name maps here for every status except REKEY_REQUEST, including null. Only
			// REKEY_REQUEST takes the next branch.
			return Vendor.SIEMENS;
		} else if (provider.equals("siemens")
				&& renewStatus == RenewStatus.REKEY_REQUEST) {
			return Vendor.CHARISMATHICS;
		} else {
			// Any name not matched above is rejected with the error.vendor-unsupported key.
			throw new ServiceException("error.vendor-unsupported");
		}
	}

	/*
	 * Asks the card's PIN in the PIN dialog, three tries at most; a third wrong PIN ends with
	 * wrong_pin_text
	 */
	private String getPin(CardManager cardManager, X509Certificate certificate)
			throws SignApiException {

		// Create pin pad
		CardPINHandler pinHandler = new CardPINHandler(
				CertUtils.getCommonName(certificate
						.getSubjectX500Principal().toString()),
				CertUtils.getCommonName(certificate
						.getIssuerX500Principal().toString()),
				certificate.getSerialNumber(), certificate
						.getNotAfter().getTime());

		// pin is reassigned on each try; on success the loop breaks and the last entered pin is
		// returned.
		String pin = null;
		// Counts tries down. With wrong, wrong, right, the pin is marked invalid at i=3 and i=2
		// and the loop breaks at i=1; three wrong pins throw at i=1.
		for (int i = 3; i >= 1; i--) {
			// Get the pin
			pin = pinHandler.getPin();

			// A null pin means the dialog was closed, reported with the pin.on.close.event key.
			if (pin == null) {
				throw new SignApiException("pin.on.close.event");
			}

			// Check pin
			String pinCheck = cardManager.authenticateSignCheck(pin
					.toCharArray());

			// Return the appropriate error
			if (pinCheck.equalsIgnoreCase("")) {
				// An empty check result means the card accepted the pin.
				break;
			} else if (pinCheck.equalsIgnoreCase("CKR_PIN_INCORRECT") && i == 1) {
				throw new SignApiException("wrong_pin_text");
			} else if (pinCheck.equalsIgnoreCase("CKR_PIN_INCORRECT")) {
				// Tells the dialog the previous pin was wrong before it asks again.
				pinHandler.setValidPin(false);
			} else {
				// Any other result text is treated as a blocked card and stops at once, without
				// using the remaining tries.
				throw new SignApiException("blocked.smart.card");
			}
		}
		// Reached only through the break, since every other exit from the loop throws.
		return pin;
	}

	/*
	 * Sending data to plugin
	 */
	public void sendHttpResponse(byte[] responseData, int statusCode,
			String description) {
		try {

			// Set time for response
			long time = System.currentTimeMillis();

			// Set response length
			int responseSize;
			// Null and empty data both give content length 0. Only non-null data is written, so an
			// empty array opens and closes the body stream without writing bytes.
			if (responseData != null && responseData.length > 0) {
				responseSize = responseData.length;
			} else {
				responseSize = 0;
			}

			// Build response
			response.setCode(statusCode);
			response.setDescription(description);
			response.setContentLength(responseSize);
			response.setContentType("application/json; charset=UTF-8");
			response.setValue("Access-Control-Allow-Methods", "GET, POST");
			response.setValue("Access-Control-Allow-Headers",
					"Accept, Content-Type");
			// Echoes the caller's origin taken in run() rather than a wildcard.
			response.setValue("Access-Control-Allow-Origin", origin);
			response.setValue("Accept", "application/json, */*");
			response.setDate("Date", time);
			response.setValue("Cache-Control", "no-cache");

			if (responseData != null) {
				// Get response body
				OutputStream responseBody = response.getOutputStream();
				// Write to response
				responseBody.write(responseData);
				responseBody.flush();
				// The body stream is closed here, and the response itself is closed again in
				// finally.
				responseBody.close();
			}

		} catch (IOException e) {
			// Write failures are only logged; the finally block still closes the response, and the
			// caller is not told.
			LOGGER.error(SESSION_ID + sessionID + "] : " + e.getMessage(), e);
		} finally {
			try {
				// Runs on both success and failure, so the response is closed whether or not the
				// write failed.
				response.close();
				LOGGER.info(SESSION_ID + sessionID + "] : " + "CLOSED RESPONSE");
			} catch (IOException e) {
				LOGGER.error(SESSION_ID + sessionID + "] : " + e.getMessage(), e);
			}
		}
	}

	/*
	 * Method for showing confirmation dialog before sign
	 */
	private void showConfirmationWindow(String requestHash,
			String additonalConfirmText, String showConfirmText) {

		// If you want a java Runnable to execute on the JavaFX thread, make it
		// into a JavaFX Runnable and pass it to Platform.runLater().
		Platform.runLater(
			() -> {
				// This body runs on the JavaFX application thread. showAndWait returns only when
				// the dialog closes, while the worker stays blocked in lock.wait below.
				try {

					// Build and show the dialog
					FXMLLoader loader = new FXMLLoader(getClass().getResource(
							"/org/milerex/javafx/ConfirmSign.fxml"),
							Configuration.getLangResource());

					// Get the root and set scene
					VBox root = loader.load();

					// And controller
					ConfirmSignController controller = loader
							.getController();
					// requestHash is either the first content or the confirm text, depending on
					// the mode chosen in run().
					controller.setMessage(requestHash, additonalConfirmText,
							showConfirmText);

					Stage stage = new Stage();
					controller.setStage(stage);

					// Keeps the dialog above other windows.
					stage.setAlwaysOnTop(true);

					Scene scene = new Scene(root);
					stage.setScene(scene);
					stage.showAndWait();

					// Get result
					isConfirmed = controller.isConfirmed();

				} catch (IOException e1) {
					LOGGER.error(e1.getMessage(), e1);
				}

				// Notify thread
				synchronized (lock) {
					// Wakes the worker waiting at the end of this method. It sits outside the try,
					// so it runs after an IOException too.
					lock.notify();
				}
			});

		try {
			synchronized (lock) {
				// The worker blocks here until the dialog code notifies. Because lock is static,
				// all tasks wait and notify on the same object.
				lock.wait();
			}
		} catch (InterruptedException e) {
			// On interrupt the method returns, and the caller reads isConfirmed as it stands.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/*
	 * Method for choosing a certificate and storing the index of the chosen one
	 */
	private void chooseCertificate(Set<X509Certificate> certificates) {

		// If you want a java Runnable to execute on the JavaFX thread, make it
		// into a JavaFX Runnable and pass it to Platform.runLater().
		Platform.runLater(
			() -> {
				// Linux uses its own FXML and controller class; both branches otherwise take the
				// same steps.
				try {

					// Fxmlloader for choosing a certificate
					if (Util.getOS() != OS.LINUX) {
						// Stage
						Stage chooseCertStage = new Stage();
						chooseCertStage.setAlwaysOnTop(true);

						FXMLLoader loader = new FXMLLoader(getClass()
								.getResource(
										"/org/milerex/javafx/ChooseCert.fxml"),
								Configuration.getLangResource());

						// Load parent
						GridPane chooseCertPane = loader.load();

						// The controller gets its own list copied from the same set, so its index
						// matches the list the caller builds.
						List<X509Certificate> certList = new ArrayList<X509Certificate>();
						certList.addAll(certificates);

						// Get controller
						ChooseCertController chooseCertController = loader
								.getController();
						chooseCertController.setParameters(certList,
								chooseCertStage);

						Scene scene = new Scene(chooseCertPane);
						chooseCertStage.setScene(scene);
						// Show
						chooseCertStage.setTitle(Configuration.getLangResource().getString("title_choose_cert"));
						chooseCertStage.showAndWait();

						// Read after showAndWait returns, so it holds the user's final choice.
						selectedIndex = chooseCertController.getSelectedIndex();
						chooseCertStage.close();
					} else {

						// Stage
						Stage chooseCertStage = new Stage();
						chooseCertStage.setAlwaysOnTop(true);

						FXMLLoader loader = new FXMLLoader(getClass()
								.getResource(
										"/org/milerex/javafx/ChooseCertUbuntu.fxml"),
								Configuration.getLangResource());

						// Load parent
						GridPane chooseCertPane = loader.load();

						List<X509Certificate> certList = new ArrayList<X509Certificate>();
						certList.addAll(certificates);

						// Get controller
						ChooseCertControllerUbuntu chooseCertController = loader
								.getController();
						chooseCertController.setParameters(certList,
								chooseCertStage);

						Scene scene = new Scene(chooseCertPane);
						chooseCertStage.setScene(scene);
						// Show
						chooseCertStage.setTitle(Configuration.getLangResource().getString("title_choose_cert"));
						chooseCertStage.showAndWait();

						// Same as the other branch: the index refers to the order of certList
						// above.
						selectedIndex = chooseCertController.getSelectedIndex();
						chooseCertStage.close();

					}

				} catch (IOException e1) {
					LOGGER.error(e1.getMessage(), e1);
					// A load failure counts as a cancel, so the caller throws error.user-canceled.
					selectedIndex = -1;
				} finally {
					// Notify thread
					synchronized (lock) {
						// Placed in finally so the waiting worker is woken even when loading
						// fails.
						lock.notify();
					}
				}
			});

		try {
			synchronized (lock) {
				// Waits for the notify from the finally block above before the caller reads
				// selectedIndex.
				lock.wait();
			}
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
