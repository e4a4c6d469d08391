/*
 * Client for a planning server's JSON API and its separate file server, each reached through its
 * own HttpClient. Callers log in first: login stores the credentials and the returned session, and
 * every later call gets the session key through ensureSession and sends it with its request. JSON
 * calls go through post, which retries once on a communication failure. On a 401, post logs in
 * again with the stored credentials and resends the request with the new key. doPost performs a
 * single exchange and maps status codes to exceptions, and each JSON API method turns a 500 error
 * body into its own exception type. Files are uploaded as multipart requests and downloaded as
 * streams that keep the HTTP response open until they are closed.
 */
package com.belrotix.zimmer.sms.planning;

import com.belrotix.zimmer.sms.planning.http.HttpClient;
import com.belrotix.zimmer.sms.planning.http.HttpGetRequest;
import com.belrotix.zimmer.sms.planning.http.HttpHeader;
import com.belrotix.zimmer.sms.planning.http.HttpMultiPartRequest;
import com.belrotix.zimmer.sms.planning.http.HttpPostTextRequest;
import com.belrotix.zimmer.sms.planning.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;
import org.json.JSONWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.net.SocketFactory;

/**
 * One instance holds a single login at a time, shared by every thread that uses it.
 */
public class DefaultSMSPlanningSession implements SMSPlanningSession {

	/**
	 * Content-Type header value that doPost sets on every JSON POST.
	 */
	static final String JSON_MIME_TYPE = "application/json";

	/**
	 * smsClient serves the JSON API at smsServerUrl; smsFileClient serves uploads and downloads at
	 * smsFileServerUrl.
	 */
	private HttpClient smsClient;
	private HttpClient smsFileClient;

	private String smsServerUrl;
	private String smsFileServerUrl;

	/**
	 * login writes these under the instance lock, but ensureSession, getUserId and post read them
	 * without it, so they are volatile; readers copy a field to a local before testing it for
	 * null.
	 */
	private volatile String username;
	private volatile String password;
	private volatile String partnerKey;
	private volatile SMSSession session;

	public HttpClient getSmsClient() { return smsClient; }
	public HttpClient getSmsFileClient() { return smsFileClient; }

	public String getSmsServerUrl() { return smsServerUrl; }
	public String getSmsFileServerUrl() { return smsFileServerUrl; }

	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getPartnerKey() { return partnerKey; }
	public SMSSession getSession() { return session; }
	
	public Long getUserId() {
		// A single read of the volatile field, so the null test and getUserId act on the same
		// session even if login replaces it concurrently.
		final SMSSession session = this.session;
		if (session == null) {
			return null;
		}
		
		return session.getUserId();
	}

	/**
	 * Defaults are the example URLs, at most 5 connections and no custom socket factories.
	 */
	public DefaultSMSPlanningSession() {
		this("https://www.sms-planning.example", "https://files.sms-planning.example");
	}
	public DefaultSMSPlanningSession(String smsServerUrl, String smsFileServerUrl) {
		this(smsServerUrl, smsFileServerUrl, 5, null, null);
	}
	/**
	 * Only the JSON client gets the given socket factory; the file client is built with null.
	 */
	public DefaultSMSPlanningSession(SocketFactory socketFactory) {
		this("https://www.sms-planning.example", "https://files.sms-planning.example", 5, socketFactory, null);
	}
	/**
	 * Both clients share maxConnections and the fixed 5*1000 ms argument, and each gets its own
	 * socket factory.
	 */
	public DefaultSMSPlanningSession(String smsServerUrl, String smsFileServerUrl, int maxConnections, SocketFactory socketFactory, SocketFactory filesSocketFactory) {
		this.smsServerUrl = smsServerUrl;
		this.smsFileServerUrl = smsFileServerUrl;
		this.smsClient = new HttpClient(smsServerUrl, 5*1000/*5 seconds*/, maxConnections, socketFactory);
		this.smsFileClient = new HttpClient(smsFileServerUrl, 5*1000/*5 seconds*/, maxConnections, filesSocketFactory);
	}

	public synchronized void close() {
		// Each close is guarded separately, so a failure closing the JSON client still lets the
		// file client close; all errors are discarded.
		try { smsClient.close(); } catch (Throwable ignored) {}
		try { smsFileClient.close(); } catch (Throwable ignored) {}
	}

	public synchronized void open() {
		// Reopens both clients; the stored session and credentials are left as they were.
		smsClient.reopen();
		smsFileClient.reopen();
	}

	public synchronized SMSSession login(String username, String password, String partnerKey) throws SMSLoginException, SMSException {
		// Null or blank inputs are rejected in the order username, password, partner key, so only
		// the first missing one is reported; e.g. (" ", null, "k") yields USERNAME_NOT_SPECIFIED.
		// Each check also assigns the trimmed value.
		if (username == null || (username = username.trim()).length() == 0) {
			throw new SMSLoginException(SMSLoginException.Code.USERNAME_NOT_SPECIFIED);
		} else if (password == null || (password = password.trim()).length() == 0) {
			throw new SMSLoginException(SMSLoginException.Code.PASSWORD_NOT_SPECIFIED);
		} else if (partnerKey == null || (partnerKey = partnerKey.trim()).length() == 0) {
			throw new SMSLoginException(SMSLoginException.Code.PARTNER_KEY_NOT_SPECIFIED);
		}

		// The checks above already trimmed the arguments, so these trims change nothing.
		username = username.trim();
		password = password.trim();
		partnerKey = partnerKey.trim();
		// The stored credentials are cleared before the request is built, so if serialization
		// fails below they stay null and post will not try to log in again with them.
		this.username = null;
		this.password = null;
		this.partnerKey = null;
		
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("username").value(username);
			obj.key("password").value(password);
			obj.key("partnerKey").value(partnerKey);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}

		// The credentials are stored before the server answers, so they remain set even when the
		// login request fails.
		this.username = username;
		this.password = password;
		this.partnerKey = partnerKey;
		
				
		final SMSSession session;
		try {
			// Calls doPost rather than post, so a 401 or communication failure here is thrown
			// directly instead of causing a retry or a nested re-login. A 500 error body becomes
			// an SMSLoginException built from the parsed error.
			session = SerializationHelper.parseSMSSession(doPost("/planning/api/login", json.toString(), false));			
		} catch (SMSErrorJsonException x) { throw new SMSLoginException(SerializationHelper.parseSMSError(x.getJson())); }

		// Only a successful parse replaces the session; on any failure the previous session is
		// kept.
		this.session = session;

		return session;
	}

	public boolean tryLogout() {
		// Reports a failure as false for the two checked exception types; runtime exceptions still
		// propagate.
		try {
			logout();
		} catch (SMSException x) {
			return false;
		} catch (SMSLogoutException x) {
			return false;
		}
		return true;
	}

	public void logout() throws SMSLogoutException, SMSException {
		// Needs a current session, since ensureSession throws otherwise, and sends it with the
		// stored partner key; passing true to post discards the response body.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("partnerKey").value(partnerKey);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}

		try {
			post("/planning/api/logout", json.toString(), true);
		} catch (SMSErrorJsonException x) {throw new SMSLogoutException(SerializationHelper.parseSMSError(x.getJson()));}
	}

	public Long saveTemplate(SMSTemplate template) throws SMSSaveTemplateException, SMSException {
		
		// The template is written as a nested object under the saveTemplate key. On success the
		// server-assigned id is read from smsTemplateId and written back into the passed template,
		// which gives uploadFile the id it needs.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("saveTemplate"); SerializationHelper.serialize(template, obj.object());
			// json.object() and obj.object() opened two levels; these two calls close the template
			// object and then the request.
			obj.endObject();
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			final JSONObject responseJSON = post("/planning/api/saveTemplate", json.toString());
			// getLong throws JSONException when the key is missing or not numeric, and that is
			// reported as a serialization failure.
			final Long smsTemplateId = responseJSON.getLong("smsTemplateId");
			template.setSmsTemplateId(smsTemplateId);
			return smsTemplateId;
		} catch (JSONException x) { 
			throw new SMSSerializationException("Unexpected exception occurred while parsing a the saveTemplate result.", x); 
		} catch (SMSErrorJsonException x) { 
			throw new SMSSaveTemplateException(SerializationHelper.parseSMSError(x.getJson())); 
		}
	}

	public SMSTemplate getTemplate(Long smsTemplateId) throws SMSGetTemplateException, SMSException {
		// There is no local check on the id here; the server's error body becomes an
		// SMSGetTemplateException.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("smsTemplateId"); obj.value(smsTemplateId);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			return SerializationHelper.parseSMSTemplate(post("/planning/api/getTemplate", json.toString()));			
		} catch (SMSErrorJsonException x) { throw new SMSGetTemplateException(SerializationHelper.parseSMSError(x.getJson())); }
	}

	public void deleteTemplate(Long smsTemplateId) throws SMSDeleteTemplateException, SMSException {
		// Null ids and ids below 1, e.g. 0 or -5, are rejected before any request is sent.
		if (smsTemplateId == null || smsTemplateId < 1l) {
			throw new SMSDeleteTemplateException(SMSDeleteTemplateException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);
		}
		
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("smsTemplateId").value(smsTemplateId);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			post("/planning/api/deleteTemplate", json.toString());
		} catch (SMSErrorJsonException x) { throw new SMSDeleteTemplateException(SerializationHelper.parseSMSError(x.getJson())); }
	}

	public SMSTemplate[] listTemplates(Long smsSurgeonId, String searchTerm) throws SMSListTemplatesException, SMSException {
		// Both filters are optional, and a null filter is left out of the request rather than sent
		// as null. The response must contain a templates array, or a serialization exception is
		// thrown.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			if (smsSurgeonId != null) {
				obj.key("smsSurgeonId").value(smsSurgeonId);
			}
			if (searchTerm != null) {
				obj.key("searchTerm").value(searchTerm);
			}
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			final JSONObject obj = post("/planning/api/listTemplates", json.toString());
			
			return SerializationHelper.parseSMSTemplates(obj.getJSONArray("templates"));
		} catch (SMSErrorJsonException x) { throw new SMSListTemplatesException(SerializationHelper.parseSMSError(x.getJson())); 
		} catch (JSONException x) { throw new SMSSerializationException(x); }
	}

	public SMSSurgeon[] listSurgeons(String searchTerm) throws SMSListSurgeonsException, SMSException {
		// A null searchTerm is omitted; the response must contain a surgeons array.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			if (searchTerm != null) {
				obj.key("searchTerm").value(searchTerm);
			}
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			final JSONObject obj = post("/planning/api/listSurgeons", json.toString());
			
			return SerializationHelper.parseSMSSurgeons(obj.getJSONArray("surgeons"));
		} catch (SMSErrorJsonException x) { throw new SMSListSurgeonsException(SerializationHelper.parseSMSError(x.getJson())); 
		} catch (JSONException x) { throw new SMSSerializationException(x); }
	}

	public SMSAccount[] listAccounts(Long smsSurgeonId) throws SMSListAccountsException, SMSException {
		// A null smsSurgeonId is omitted; the response must contain an accounts array.
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			if (smsSurgeonId != null) {
				obj.key("smsSurgeonId").value(smsSurgeonId);
			}
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			final JSONObject obj = post("/planning/api/listAccounts", json.toString());
			
			return SerializationHelper.parseSMSAccounts(obj.getJSONArray("accounts"));
		} catch (SMSErrorJsonException x) { throw new SMSListAccountsException(SerializationHelper.parseSMSError(x.getJson())); 
		} catch (JSONException x) { throw new SMSSerializationException(x); }
	}

	public SMSCase[] listCases(Long smsAccountId, Long smsSurgeonId, Date startDate, Date endDate) throws SMSListCasesException, SMSException {
		final JSONStringer json = new JSONStringer();
		// Dates are sent as epoch milliseconds, and only as a pair.
		Long startDateTime = (startDate != null ? startDate.getTime() : null);
		Long endDateTime = (endDate != null ? endDate.getTime() : null);
		
		// Both dates or neither, and the start must be strictly earlier than the end; e.g. start
		// 1000 ms with end 1000 ms fails with INVALID_START_DATE_END_DATE_COMBO, while two nulls
		// list cases without a date filter.
		if (startDateTime == null && endDateTime != null) {
			throw new SMSListCasesException(SMSListCasesException.Code.START_DATE_NOT_SPECIFIED);
		} else if (endDateTime == null && startDateTime != null) {
			throw new SMSListCasesException(SMSListCasesException.Code.END_DATE_NOT_SPECIFIED);
		} else if (startDateTime != null && endDateTime != null && startDateTime >= endDateTime) {
			throw new SMSListCasesException(SMSListCasesException.Code.INVALID_START_DATE_END_DATE_COMBO);
		}
		
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			if (smsAccountId != null) {
				obj.key("smsAccountId").value(smsAccountId);
			}
			if (smsSurgeonId != null) {
				obj.key("smsSurgeonId").value(smsSurgeonId);
			}
			if (startDateTime != null && endDateTime != null) {
				obj.key("startDate").value(startDateTime);
				obj.key("endDate").value(endDateTime);
			}
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			final JSONObject obj = post("/planning/api/listCases", json.toString());
			
			return SerializationHelper.parseSMSCases(obj.getJSONArray("cases"));
		} catch (SMSErrorJsonException x) { throw new SMSListCasesException(SerializationHelper.parseSMSError(x.getJson())); 
		} catch (JSONException x) { throw new SMSSerializationException(x); }
	}

	public void associateTemplateToCase(Long smsTemplateId, Long smsCaseId) throws SMSAssociateTemplateToCaseException, SMSException {

		// Both ids must be non-null, and the template id is checked first.
		if (smsTemplateId == null) {
			throw new SMSAssociateTemplateToCaseException(SMSAssociateTemplateToCaseException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);
		} else if (smsCaseId == null) {
			throw new SMSAssociateTemplateToCaseException(SMSAssociateTemplateToCaseException.Code.SMS_CASE_ID_NOT_SPECIFIED);
		}


		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("smsTemplateId").value(smsTemplateId);
			obj.key("smsCaseId").value(smsCaseId);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}

		try {
			post("/planning/api/associateTemplateToCase", json.toString());
		} catch (SMSErrorJsonException x) { throw new SMSAssociateTemplateToCaseException(SerializationHelper.parseSMSError(x.getJson())); }

	}

	public void disassociateTemplateFromCase(Long smsTemplateId) throws SMSDisassociateTemplateFromCaseException, SMSException {
		
		// Only null is rejected here; any other id goes to the server.
		if (smsTemplateId == null) {
			throw new SMSDisassociateTemplateFromCaseException(SMSDisassociateTemplateFromCaseException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);
		}
		
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("smsTemplateId").value(smsTemplateId);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}

		try {
			post("/planning/api/disassociateTemplateFromCase", json.toString());
		} catch (SMSErrorJsonException x) { throw new SMSDisassociateTemplateFromCaseException(SerializationHelper.parseSMSError(x.getJson())); }
	}

	public SMSFile uploadFile(SMSTemplate template, String description, File file) throws SMSUploadFileException, SMSException, FileNotFoundException {
		// The stream opened here is handed to the overload together with the file's length as the
		// declared part size, and closed afterwards.
		final InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
			return uploadFile(template, file.getName(), description, input, file.length());
		} finally {
			try { input.close(); } catch (IOException ignored) {}
		}
	}

	public SMSFile uploadFile(SMSTemplate template, String name, String description, InputStream input, long inputLength) throws SMSUploadFileException, SMSException {

		// Sends the session key, the name split into base and extension, the template id, the
		// description and a fixed type value as text parts, then the content part. The template
		// must already have an id, because its Long id is unboxed for the oid part.
		final HttpMultiPartRequest request = new HttpMultiPartRequest("/upload");

		// Checked after the request object exists but before any part is added, so a blank name
		// sends nothing.
		if (name == null || name.trim().length() == 0) {
			throw new SMSUploadFileException(SMSUploadFileException.Code.FILE_NAME_NOT_SPECIFIED);
		}

		request.addPart("s", ensureSession());
		// e.g. "scan.final.pdf" is sent as name "scan.final" and ext "pdf".
		request.addPart("name", removeExtension(name));
		request.addPart("ext", getExtension(name));
		request.addPart("oid", Long.toString(template.getSmsTemplateId()));
		request.addPart("d", description);
		request.addPart("ot", "17");

		request.addPart("file", input, inputLength, name, "application/octet-stream");

		HttpResponse response = null;
		try {
			response = smsFileClient.execute(request);
			final int statusCode = response.getStatusCode();
			// Only 200 and 500 get special handling; any other status becomes an
			// SMSHttpStatusException carrying the code.
			switch(statusCode) {
			case 200:
				if (!response.hasContent()) {
					return null;
				}
				try {
					final JSONObject jsonObject = new JSONObject(new JSONTokener(new InputStreamReader(response.getContent(), "UTF-8")));

					// The file server reports errors inside a 200 body: a code field marks an
					// error, which parseCode maps to an upload error code, sent along with the
					// server's message.
					if (jsonObject.has("code")) {
						throw new SMSUploadFileException(SMSUploadFileException.parseCode(jsonObject.optInt("code")), jsonObject.optString("message"));
					}

					final SMSFile file = SerializationHelper.parseSMSFile(jsonObject);

					// The parsed file is appended to the template's file list, which is created
					// first if it is null.
					if (template.getFiles() == null) {
						template.setFiles(new ArrayList<SMSFile>(1));
					}
					template.getFiles().add(file);
					return file;
				} catch (JSONException x) { throw new SMSSerializationException(x, statusCode); }

			case 500:
				throw new SMSUploadFileException(SMSUploadFileException.Code.UNKNOWN);

			default:
				throw new SMSHttpStatusException(statusCode);
			}
		} catch (IOException x) {
			throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Acme Planning File Server.", x);
		} finally {
			// The response is closed on every path, because the JSON body is fully parsed before
			// returning.
			if (response != null) {
				try { response.close(); } catch (Exception ignored) {}
			}
		}

	}

	/**
	 * Downloads the specified file.
	 * @param file The file to download.
	 * @param output The stream to output to.  This method closes this stream when done.
	 * @throws SMSDownloadFileException
	 * @throws SMSException
	 */
	public void downloadFile(SMSFile file, OutputStream output) throws SMSDownloadFileException, SMSException {
		// Can return null when the server answers 200 without content. The output stream is still
		// flushed and closed in that case, and also when the request fails.
		InputStream input = null;
		// A 4096-byte buffer; the loop below copies in chunks of at most that size until read
		// returns -1.
		final byte[] buffer = new byte[1024*4];

		try {
			// This overload owns both streams, and the finally closes the response stream and the
			// caller's output.
			input = downloadFile(file);
			// A response without content yields no stream; nothing to copy then.
			if (input != null) {
				int len;
				while ( (len = input.read(buffer)) > -1 ) {
					output.write(buffer, 0, len);
				}
			}
			output.flush();
		} catch (IOException x) {
			throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Acme Planning File Server.", x);
		} finally {
			try { input.close(); } catch (Throwable ignored) {}
			try { output.close(); } catch (Throwable ignored) {}
		}

	}

	/**
	 * Downloads the specified file.
	 * @param file The file to download.
	 * @return The input stream to read from.  Note: It is extremely important that when you are done with the input stream that you close it to release the http connection.
	 * @throws SMSDownloadFileException
	 * @throws SMSException
	 */
	public InputStream downloadFile(SMSFile file) throws SMSDownloadFileException, SMSException {
		// The file id and session key travel as query parameters of a GET to the file server.
		final HttpGetRequest request = new HttpGetRequest("/download");
		request.setParameter("id", Long.toString(file.getSmsFileId()));
		request.setParameter("s", ensureSession());

		HttpResponse response = null;
		// statusCode decides in the finally whether the response is closed. Only a 200 with
		// content leaves it open, because the returned HttpResponseInputStream then owns it.
		int statusCode = 0;
		try {
			response = smsFileClient.execute(request);
			statusCode = response.getStatusCode();
			switch(statusCode) {
			case 200:
				if (!response.hasContent()) {
					// Reset to 0 so the finally closes the response, since no stream is handed out
					// for an empty body.
					statusCode = 0;
					return null;
				}
				return new HttpResponseInputStream(response);

			case 500:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.UNKNOWN);

			// The file server signals specific download errors with statuses from 500 to 507; 504
			// and 506 have no case and fall to the default.
			case 501:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.NO_SESSION_ID);

			case 502:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.BAD_REQUEST);

			case 503:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.NO_FILE_ID);

			case 505:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.PERMISSION);

			case 507:
				throw new SMSDownloadFileException(SMSDownloadFileException.Code.FILE_NOT_FOUND);

			default:
				throw new SMSHttpStatusException(statusCode);
			}
		} catch (IOException x) {
			throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Acme Planning File Server.", x);
		} finally {
			if (response != null && statusCode != 200) {
				try { response.close(); } catch (Exception ignored) {}
			}
		}

	}

	public void deleteFile(Long smsFileId) throws SMSDeleteFileException, SMSException {
		// Only null is rejected locally; other values are left to the server.
		if (smsFileId == null) {
			throw new SMSDeleteFileException(SMSDeleteFileException.Code.SMS_FILE_ID_NOT_SPECIFIED);
		}
		
		final JSONStringer json = new JSONStringer();
		try {
			final JSONWriter obj = json.object();
			obj.key("sessionKey").value(ensureSession());
			obj.key("smsFileId").value(smsFileId);
			obj.endObject();
		} catch (Throwable x) {
			throw new SMSSerializationException(x);
		}
		
		try {
			post("/planning/api/deleteFile", json.toString());
		} catch (SMSErrorJsonException x) { throw new SMSDeleteFileException(SerializationHelper.parseSMSError(x.getJson())); }
	}

	/**
	 * Ensures that there exists a valid session key to use for communicating with the server.
	 * @return A valid session key.
	 * @throws SMSSessionException If there currently isn't a valid session key.
	 */
	protected String ensureSession() throws SMSSessionException {
		// A single read of the volatile session. It is null until a login succeeds, and that case
		// is reported as SMSSessionException.
		final SMSSession s = session;
		if (s == null) {
			throw new SMSSessionException();
		}
		return s.getSessionKey();
	}

	/**
	 * Performs an HTTP POST using the specified path and JSON and returns the JSON result.
	 * @param path The http path such as /planning/api/login.
	 * @param json The json to send along the HTTP POST request.
	 * @return The parsed JSON result.
	 */
	protected JSONObject post(String path, String json) throws SMSException, SMSErrorJsonException {
		// Shorthand that parses and returns the response body.
		return post(path, json, false);
	}

	/**
	 * Performs an HTTP POST using the specified path and JSON and returns the JSON result.
	 * @param path The http path such as /planning/api/login.
	 * @param json The json to send along the HTTP POST request.
	 * @param consumeResponse If true, then the response will be ignored (and always returned as null).
	 * @return The parsed JSON result.
	 */
	protected JSONObject post(String path, String json, boolean consumeResponse) throws SMSException, SMSErrorJsonException {
		// Holds the 401 failure so it can be rethrown when no credentials are stored for a
		// re-login.
		final SMSSessionException sessionX;
		try {
			return doPost(path, json, consumeResponse);
		} catch (SMSSessionException x) {
			sessionX = x;
		} catch (SMSCommunicationException x) {
			// A communication failure is retried exactly once with the same request; a second
			// failure, or a 401 on the retry, propagates from this call.
			return doPost(path, json, consumeResponse);
		}

		//If here, we're dealing with an expired session.  Try to log back in and if we can,
		//Retry the request.
		if (username != null) {
			try {
				// Re-logins are serialized on a class-wide lock, and username is tested again
				// inside it; login also takes this instance's lock.
				synchronized (StandardSMSPlanningSession.class) {
					if (username != null) {
						System.out.println("AcmePlanning session expired.  Logging back into AcmePlanning...");
						login(username, password, partnerKey); //will throw an exception if we can't log in
					}
				}
				// The original request text is parsed again and its sessionKey replaced, so every
				// body sent through post must be a JSON object; e.g. a listCases body keeps its
				// filters and only the key changes.
				final JSONObject obj = new JSONObject(json);
				obj.put("sessionKey", ensureSession()); //replace the expired sessionKey
				return doPost(path, obj.toString(), consumeResponse);
			} catch (Throwable x) {
				throw new SMSException("Your session expired and were unable to obtain a new one.", x);
			}
		}
		throw sessionX;
	}

	/**
	 * Performs an HTTP POST using the specified path and JSON and returns the JSON result.
	 * @param path The http path such as /planning/api/login.
	 * @param json The json to send along the HTTP POST request.
	 * @param consumeResponse If true, then the response will be ignored (and always returned as null).
	 * @return The parsed JSON result.
	 */
	protected JSONObject doPost(String path, String json, boolean consumeResponse) throws SMSException, SMSErrorJsonException {
		// A single exchange with no retry: the body is posted with the JSON content type, and the
		// status code decides between a parsed result and an exception.
		final HttpPostTextRequest request = new HttpPostTextRequest(path, json);
		request.setHeader(HttpHeader.CONTENT_TYPE, JSON_MIME_TYPE);

		HttpResponse response = null;
		int responseCode;
		try {
			try {
				response = smsClient.execute(request);
				responseCode = response.getStatusCode();
				switch(response.getStatusCode()) {
				case 200:
					// consumeResponse and an empty 200 both yield null, so callers that read
					// fields from the result depend on a non-empty body.
					if (consumeResponse || !response.hasContent()) {
						return null;
					}

					try {
						// The body is parsed completely while the response is open; the finally
						// then closes the response before the caller uses the object.
						return new JSONObject(new JSONTokener(new InputStreamReader(response.getContent(), "UTF-8")));
					} catch (JSONException x) { throw new SMSSerializationException(x, responseCode); }

				// 400 and 405 both mean a bad request. 401 means a missing or expired session,
				// which post answers with a re-login. 403 is an authentication failure.
				case 400:
				case 405:
					throw new SMSBadRequestException();

				case 401:
					throw new SMSSessionException();

				case 403:
					throw new SMSAuthenticationException();

				case 500:
					// A 500 carries an error object, passed up inside SMSErrorJsonException so the
					// caller can build its own exception; an unparsable body becomes a
					// serialization error.
					try {
						throw new SMSErrorJsonException(new JSONObject(new JSONTokener(new InputStreamReader(response.getContent(), "UTF-8"))));
					} catch (JSONException x) { throw new SMSSerializationException(x, responseCode); }
				}
			} finally {
				if (response != null) {
					try { response.close(); } catch (Throwable ignored) {}
				}
			}
		} catch (IOException x) {
			throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Acme Planning Server.", x);
		}
		// Reached for any status that has no case above, after the finally has closed the
		// response.
		throw new SMSHttpStatusException(responseCode);
	}

	/**
	 * This method returns the specified filename without its extension.
	 * If there was no extension, then the same name is returned.  The returned
	 * string is also trimmed.
	 * @param name The filename to process.
	 * @return The filename without its extension.
	 */
	public static String removeExtension(String name) {
		// A null name yields an empty string rather than null.
		if (name == null) {
			return "";
		}
		name = name.trim();
		final int lastDot = name.lastIndexOf(".");
		if (lastDot < 0) {
			return name;
		}
		// Only the last dot splits, and spaces around it are trimmed: " my file . tar.gz " becomes
		// "my file . tar", and ".profile" becomes an empty string.
		return name.substring(0, lastDot).trim();
	}

	/**
	 * This method returns the specified filename's extension.
	 * If there was no extension, then an empty string is returned.
	 * The returned string is trimmed.
	 * @param name The filename to process.
	 * @return The filename's extension.
	 */
	public static String getExtension(String name) {
		if (name == null) {
			return "";
		}
		name = name.trim();
		final int lastDot = name.lastIndexOf(".");
		if (lastDot < 0) {
			return "";
		}
		// Returns everything after the last dot, trimmed: "a.tar.gz" gives "gz" and "name." gives
		// an empty string.
		return name.substring(lastDot + 1).trim();
	}

	/**
	 * This class is used to wrap the input stream of the http response.
	 * @note It is extremely important that when you are done with an instance of this class that you close it to release the http connection.
	 */
	public static class HttpResponseInputStream extends InputStream {

		/**
		 * The response is kept so that close can release the connection; all reads go only to
		 * contentStream.
		 */
		private HttpResponse response;
		private InputStream contentStream;

		public HttpResponseInputStream(HttpResponse response) {
			this.response = response;
			this.contentStream = response.getContent();
		}

		@Override
		public int read() throws IOException {
			return contentStream.read();
		}
		@Override
		public int read(byte[] b) throws IOException {
			return contentStream.read(b);
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return contentStream.read(b, off, len);
		}
		@Override
		public long skip(long n) throws IOException {
			return contentStream.skip(n);
		}
		@Override
		public int available() throws IOException {
			return contentStream.available();
		}
		@Override
		public void close() throws IOException {
			// Closes the whole response rather than only the content stream, which releases the
			// HTTP connection.
			response.close();
		}
		@Override
		public void mark(int readlimit) {
			contentStream.mark(readlimit);
		}
		@Override
		public void reset() throws IOException {
			contentStream.reset();
		}
		@Override
		public boolean markSupported() {
			return contentStream.markSupported();
		}
	}
	
	/**
	 * Carries the parsed error body of a 500 answer from doPost; each JSON API method catches it
	 * and builds its own exception from getJson.
	 */
	public static class SMSErrorJsonException extends Exception {
		private JSONObject json;
		public JSONObject getJson() { return json; }

		public SMSErrorJsonException(JSONObject json) {
			this.json = json;
		}
	}

}
