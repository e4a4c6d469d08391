/*
 * Acts as a client for a planning web service. It logs in with a username, password and partner
 * key and keeps the returned session. It then sends JSON requests for templates, surgeons,
 * accounts, cases and file deletion, and runs multipart uploads and streamed downloads against a
 * separate file server. Each JSON request method builds its body with JSONStringer, puts the
 * current session key first through ensureSession, and sends the body through post, which wraps
 * doPost with one automatic re-login on an expired session and one replay on a communication
 * failure. A 500 reply with an error JSON body comes back from doPost as SMSErrorJsonException,
 * and each public method turns it into its own typed exception. login has to succeed before the
 * request methods, because they all need the stored session, and post reuses the stored
 * credentials to log back in.
 */
package com.belrotix.zimmer.sms.planning;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;
import org.json.JSONWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The instance state is the two base URLs, fixed at construction, plus the credentials and session
 * that login sets. The credential and session fields are volatile because post reads them without
 * holding the instance lock that login takes.
 */
public class StandardSMSPlanningSession implements SMSPlanningSession {
    //==================================================================================================================
    static final String JSON_MIME_TYPE = "application/json";

    /**
     * Base URL for the JSON API. doPost appends paths such as /planning/api/login to it by plain
     * concatenation, so a trailing slash here would put a double slash into every request URL.
     */
    private String smsServerUrl;                public String getSmsServerUrl()             { return smsServerUrl; }
    /**
     * Base URL for the file server. uploadFile appends /upload, and downloadFile appends /download
     * with the file id and session key as query parameters.
     */
    private String smsFileServerUrl;            public String getSmsFileServerUrl()         { return smsFileServerUrl; }
    /**
     * Trimmed username from the last login. post re-logs in only while this is non-null, so it
     * also acts as the switch for automatic re-login.
     */
    private volatile String username;           public String getUsername()                 { return username; }
    /**
     * Kept in memory as trimmed text so that post can replay the login after a 401.
     */
    private volatile String password;           public String getPassword()                 { return password; }
    /**
     * Sent with login and logout, and stored with the other credentials for re-login.
     */
    private volatile String partnerKey;         public String getPartnerKey()               { return partnerKey; }
    /**
     * Set only after a successful login response. ensureSession reads it for each request, and
     * while it is null the JSON request methods fail before anything is sent.
     */
    private volatile SMSSession session;        public SMSSession getSession()              { return session; }
    /**
     * Copies the volatile field into a local first, so a change by another thread between the null
     * check and the call cannot cause a NullPointerException.
     */
    public Long getUserId()                     { SMSSession session = this.session; return session == null ? null : session.getUserId(); }

    //==================================================================================================================
    /**
     * The URLs can be set with the system properties sms.server.url and sms.file.server.url.
     */
    public StandardSMSPlanningSession() {
        // Falls back to built-in default URLs when the system properties are not set.
        this(System.getProperty("sms.server.url", "https://www.northwind-planning.example"),
                System.getProperty("sms.file.server.url", "https://files.northwind-planning.example"));
    }
    /**
     * Stores both URLs exactly as given, without trimming or validation. No connection is made
     * until a request is sent.
     */
    public StandardSMSPlanningSession(String smsServerUrl, String smsFileServerUrl) {
        this.smsServerUrl       = smsServerUrl;
        this.smsFileServerUrl   = smsFileServerUrl;
    }

    //==================================================================================================================
    public synchronized void close() {}
    /**
     * open and close are both empty, so the only setup a session needs before use is login.
     */
    public synchronized void open() {}
    /**
     * Checks the arguments in order: username, then password, then partner key. A null or
     * whitespace-only value fails with that argument's own code. For example, a blank password
     * gives PASSWORD_NOT_SPECIFIED even if the partner key is also missing.
     */
    public synchronized SMSSession login(String username, String password, String partnerKey)
            throws SMSLoginException , SMSException {
        if (username == null || username.trim().length() == 0)
            throw new SMSLoginException(SMSLoginException.Code.USERNAME_NOT_SPECIFIED);

        if (password == null || password.trim().length() == 0)
            throw new SMSLoginException(SMSLoginException.Code.PASSWORD_NOT_SPECIFIED);

        if (partnerKey == null || partnerKey.trim().length() == 0)
            throw new SMSLoginException(SMSLoginException.Code.PARTNER_KEY_NOT_SPECIFIED);

        // Values are sent trimmed, so a username of "  user1 " goes to the server as "user1".
        username = username.trim();
        password = password.trim();
        partnerKey = partnerKey.trim();

        // Clears the credentials before the body is built. If building the body throws, they stay
        // null, and post will then not try an automatic re-login.
        this.username = null;
        this.password = null;
        this.partnerKey = null;

        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("username").value(username);           // username
            obj.key("password").value(password);           // password
            obj.key("partnerKey").value(partnerKey);       // partnerKey

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // The credentials are stored before the request is sent, so they stay set even when the
        // server rejects this login.
        this.username = username;
        this.password = password;
        this.partnerKey = partnerKey;

        SMSSession session;
        try {
            // Calls doPost directly instead of post, so a failed login is never retried and cannot
            // start another re-login. An error body from the server becomes an SMSLoginException
            // that carries the parsed error.
            session = SerializationHelper.parseSMSSession(doPost("/planning/api/login", json.toString(), false));
        } catch(SMSErrorJsonException ex) { throw new SMSLoginException(SerializationHelper.parseSMSError(ex.getJson())); }

        // Store the session and return the session.
        this.session = session;
        // The previous session is replaced only at this point. A login that fails at any earlier
        // step leaves the old session in place.
        return session;
    }
    /**
     * Returns false instead of throwing when logout fails with SMSException or SMSLogoutException.
     * Any other unchecked exception still propagates.
     */
    public boolean tryLogout() {
        try   { logout(); return true; }
        catch (SMSException ex) { return false; }
        catch (SMSLogoutException ex) { return false; }
    }
    /**
     * Sends the session key and partner key with consumeResponse true, so the reply body is never
     * read. The stored session and credentials are not cleared, so a later 401 can still trigger
     * an automatic re-login.
     */
    public void logout() throws SMSLogoutException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("partnerKey").value(partnerKey);        // partnerKey

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try { post("/planning/api/logout", json.toString(), true); }
        catch(SMSErrorJsonException ex) { throw new SMSLogoutException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    /**
     * Nests the serialized template under the saveTemplate key next to the session key, giving a
     * body shaped like {"sessionKey":…,"saveTemplate":{…}}.
     */
    public Long saveTemplate(SMSTemplate template) throws SMSSaveTemplateException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("saveTemplate");
                SerializationHelper.serialize(template, obj.object());
            obj.endObject();

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try {
            // If smsTemplateId is missing from the reply, getLong throws JSONException, which is
            // reported as SMSSerializationException. On success the new id is written into the
            // caller's template, so the same object can then be passed to uploadFile, which needs
            // that id.
            JSONObject responseJSON = post("/planning/api/saveTemplate", json.toString());

            // Parse the returned templateId, apply it to the template object, and return it.
            Long smsTemplateId = responseJSON.getLong("smsTemplateId");
            template.setSmsTemplateId(smsTemplateId);
            return smsTemplateId;
        } catch (JSONException e)  {        throw new SMSSerializationException("Unexpected exception occurred while parsing a the saveTemplate result.", e); }
        catch (SMSErrorJsonException ex) {  throw new SMSSaveTemplateException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    /**
     * Unlike deleteTemplate, this method does not check the id locally. A server error body
     * becomes SMSGetTemplateException.
     */
    public SMSTemplate getTemplate(Long smsTemplateId)
            throws SMSGetTemplateException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("smsTemplateId").value(smsTemplateId);  // templateId

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try { return SerializationHelper.parseSMSTemplate(post("/planning/api/getTemplate", json.toString())); }
        catch (SMSErrorJsonException ex) { throw new SMSGetTemplateException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    public void deleteTemplate(Long smsTemplateId) throws SMSDeleteTemplateException, SMSException {
        // Ids below 1 are rejected locally as well as null, so an id of 0 or -5 never reaches the
        // server.
        if (smsTemplateId == null || smsTemplateId < 1)
            throw new SMSDeleteTemplateException(SMSDeleteTemplateException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);

        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("smsTemplateId").value(smsTemplateId);  // templateId

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try { post("/planning/api/deleteTemplate", json.toString()); }
        catch (SMSErrorJsonException ex) { throw new SMSDeleteTemplateException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    /**
     * Both filters are optional. A null filter is left out of the body entirely rather than sent
     * as null, so the server sees only the filters that were given.
     */
    public SMSTemplate[] listTemplates(Long smsSurgeonId, String searchTerm)
            throws SMSListTemplatesException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            if (smsSurgeonId != null)                       // smsSurgeonId
                obj.key("smsSurgeonId").value(smsSurgeonId);
            if (searchTerm != null)                         // searchTerm
                obj.key("searchTerm").value(searchTerm);

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Invoke the request and parse the template summaries.
        try {
            JSONObject obj = post("/planning/api/listTemplates", json.toString());
            // The reply must contain a templates array. If it does not, getJSONArray throws and
            // the caller gets SMSSerializationException.
            return SerializationHelper.parseSMSTemplates(obj.getJSONArray("templates"));
        } catch(SMSErrorJsonException ex) { throw new SMSListTemplatesException(SerializationHelper.parseSMSError(ex.getJson())); }
        catch (JSONException ex) { throw new SMSSerializationException(ex); }
    }
    /**
     * A null search term is left out of the body. The surgeons array in the reply is parsed the
     * same way as the templates array in listTemplates.
     */
    public SMSSurgeon[] listSurgeons(String searchTerm)
            throws SMSListSurgeonsException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            if (searchTerm != null)                         // searchTerm
                obj.key("searchTerm").value(searchTerm);

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Invoke the request and parse the surgeons.
        try {
            JSONObject obj = post("/planning/api/listSurgeons", json.toString());
            return SerializationHelper.parseSMSSurgeons(obj.getJSONArray("surgeons"));
        } catch (SMSErrorJsonException ex) { throw new SMSListSurgeonsException(SerializationHelper.parseSMSError(ex.getJson())); }
        catch (JSONException ex) { throw new SMSSerializationException(ex); }
    }
    /**
     * The surgeon filter is optional. A reply without an accounts array ends in
     * SMSSerializationException.
     */
    public SMSAccount[] listAccounts(Long smsSurgeonId)
            throws SMSListAccountsException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            if (smsSurgeonId != null)                       // smsSurgeonId
                obj.key("smsSurgeonId").value(smsSurgeonId);

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Invoke the request and parse the accounts.
        try {
            JSONObject obj = post("/planning/api/listAccounts", json.toString());
            return SerializationHelper.parseSMSAccounts(obj.getJSONArray("accounts"));
        } catch (SMSErrorJsonException ex) { throw new SMSListAccountsException(SerializationHelper.parseSMSError(ex.getJson())); }
        catch (JSONException ex) { throw new SMSSerializationException(ex); }
    }
    /**
     * Dates are sent as epoch milliseconds taken from Date.getTime, and they must come as a pair
     * or not at all.
     */
    public SMSCase[] listCases(Long smsAccountId, Long smsSurgeonId, Date startDate, Date endDate)
            throws SMSListCasesException, SMSException {
        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        Long startDateTime = null;
        if (startDate != null)
            startDateTime = startDate.getTime();

        Long endDateTime = null;
        if (endDate != null)
            endDateTime = endDate.getTime();

        // Checks run in this order: an end date without a start date, a start date without an end
        // date, then an empty or reversed range. For example, a start and end both at 1000 ms fail
        // the third check, because the start must be strictly earlier than the end.
        if (startDateTime == null && endDateTime != null)
            throw new SMSListCasesException(SMSListCasesException.Code.START_DATE_NOT_SPECIFIED);
        else if (endDateTime == null && startDateTime != null)
            throw new SMSListCasesException(SMSListCasesException.Code.END_DATE_NOT_SPECIFIED);
        else if (startDateTime != null && endDateTime != null && startDateTime >= endDateTime)
            throw new SMSListCasesException(SMSListCasesException.Code.INVALID_START_DATE_END_DATE_COMBO);
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            if (smsAccountId != null)                       // smsAccountId
                obj.key("smsAccountId").value(smsAccountId);
            if (smsSurgeonId != null)                       // smsSurgeonId
                obj.key("smsSurgeonId").value(smsSurgeonId);
            // After the checks above, both values are either set or null together, so this test
            // sends the range only when both were given.
            if (startDateTime != null && endDateTime != null) { // startDate / endDate
                obj.key("startDate").value(startDateTime);
                obj.key("endDate").value(endDateTime);
            }

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Invoke the request and parse the cases.
        try {
            JSONObject obj = post("/planning/api/listCases", json.toString());
            return SerializationHelper.parseSMSCases(obj.getJSONArray("cases"));
        } catch (SMSErrorJsonException ex) { throw new SMSListCasesException(SerializationHelper.parseSMSError(ex.getJson())); }
        catch (JSONException ex) { throw new SMSSerializationException(ex); }
    }
    /**
     * Both ids are checked for null locally, the template id first. Apart from that, their values
     * are passed through unchecked.
     */
    public void associateTemplateToCase(Long smsTemplateId, Long smsCaseId)
            throws SMSAssociateTemplateToCaseException, SMSException {
        if (smsTemplateId == null)
            throw new SMSAssociateTemplateToCaseException(SMSAssociateTemplateToCaseException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);
        if (smsCaseId == null)
            throw new SMSAssociateTemplateToCaseException(SMSAssociateTemplateToCaseException.Code.SMS_CASE_ID_NOT_SPECIFIED);

        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("smsTemplateId").value(smsTemplateId);  // smsTemplateId
            obj.key("smsCaseId").value(smsCaseId);          // smsCaseId

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try { post("/planning/api/associateTemplateToCase", json.toString()); return; }
        catch (SMSErrorJsonException ex) { throw new SMSAssociateTemplateToCaseException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    /**
     * Only the template id is checked and sent; no case id is part of this request.
     */
    public void disassociateTemplateFromCase(Long smsTemplateId)
            throws SMSDisassociateTemplateFromCaseException, SMSException {

        if (smsTemplateId == null)
            throw new SMSDisassociateTemplateFromCaseException(SMSDisassociateTemplateFromCaseException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED);

        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("smsTemplateId").value(smsTemplateId);  // smsTemplateId

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try { post("/planning/api/disassociateTemplateFromCase", json.toString()); return; }
        catch (SMSErrorJsonException ex) { throw new SMSDisassociateTemplateFromCaseException(SerializationHelper.parseSMSError(ex.getJson())); }
    }
    /**
     * The file is opened here and handed over with its length and name, and closed afterwards.
     */
    public SMSFile uploadFile(SMSTemplate template, String description, File file)
            throws SMSUploadFileException, SMSException, FileNotFoundException {
        // A FileNotFoundException from opening the file propagates unchanged. A failure while
        // closing is ignored, so it cannot hide the upload's own result or exception.
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            return uploadFile(
                    template,
                    file.getName(),
                    description,
                    input,
                    file.length());
        } finally { try { input.close(); } catch (IOException ex) {} }
    }
    /**
     * Multipart delimiters: each part starts with two hyphens followed by the boundary, and header
     * lines end in CRLF as the multipart format requires.
     */
    public static final byte[] TWO_HYPHENS = new byte[] {'-','-'};
    public static final byte[] CRLF = new byte[] {'\r', '\n'};
    /**
     * Streams a multipart/form-data body directly to the file server. This bypasses post, so there
     * is no re-login or replay when it fails. The description and the template's id are written
     * without null checks, so both must be set before the call.
     */
    public SMSFile uploadFile(SMSTemplate template, String name, String description, InputStream input, long inputLength)
            throws SMSUploadFileException, SMSException {
        if (name == null || name.trim().length() == 0)
            throw new SMSUploadFileException(SMSUploadFileException.Code.FILE_NAME_NOT_SPECIFIED);

        HttpURLConnection connection;
        // Opening only creates the connection object. An IOException here becomes
        // SMSConnectionException, while I/O failures later on become SMSCommunicationException.
        try { connection = (HttpURLConnection)(new URL(smsFileServerUrl + "/upload")).openConnection(); }
        catch (IOException ex) { throw new SMSConnectionException(ex); }

        // A random UUID with its hyphens removed gives a 32-character hex boundary that is very
        // unlikely to appear inside the file data.
        String boundary = UUID.randomUUID().toString().replace("-", "");
        try {
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.connect();

            // Each part below has the same layout: two hyphens and the boundary, CRLF, the
            // Content-Disposition header, CRLF, an empty line, the value, and a closing CRLF.
            byte[] boundaryBytes = boundary.getBytes("UTF-8");
            BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
            {
                // SessionKey
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"s\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    // The session key is read only here, after the connection is open. A missing
                    // session therefore shows up as SMSSessionException partway through the
                    // request, and finally still disconnects.
                    output.write(ensureSession().getBytes("UTF-8"));
                    output.write(CRLF);

                // File Name (without extension)
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"name\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    // The name is split at its last dot. For example, "scan.final.pdf" sends
                    // "scan.final" here and "pdf" in the ext part.
                    output.write(removeExtension(name).getBytes("UTF-8"));
                    output.write(CRLF);

                // Extension
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"ext\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    output.write(getExtension(name).getBytes("UTF-8"));
                    output.write(CRLF);

                // Object ID
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"oid\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    // Unboxes the template id, so the template must already carry an id, for
                    // example one set by saveTemplate.
                    output.write(Long.toString(template.getSmsTemplateId()).getBytes("UTF-8"));
                    output.write(CRLF);

                // Description
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"d\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    output.write(description.getBytes("UTF-8"));
                    output.write(CRLF);

                // Object Type
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    output.write("Content-Disposition: form-data; name=\"ot\"".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                    output.write("17".getBytes("UTF-8"));
                    output.write(CRLF);

                // The file stream.
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(CRLF);
                    // The filename attribute gets the full name as passed in, extension included,
                    // not the split parts.
                    output.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"").getBytes("UTF-8"));
                    output.write(CRLF);
                    output.write("Content-Type: application/octet-stream".getBytes("UTF-8"));
                    output.write(CRLF);
                output.write(CRLF);
                {
                    // Copies the caller's stream in 4096-byte chunks until read returns -1. This
                    // method does not close the stream; closing it is left to the caller.
                    byte[] buffer = new byte[4096];
                    int len;
                    while((len = input.read(buffer)) > -1)
                        output.write(buffer, 0, len);
                }
                // This CRLF ends the file part. The closing delimiter that follows adds two more
                // hyphens after the boundary.
                output.write(CRLF);

                // Final boundary
                output.write(TWO_HYPHENS);
                output.write(boundaryBytes);
                output.write(TWO_HYPHENS);
                output.write(CRLF);

                // Close
                output.flush();
                // Closing the output finishes the request body, and getResponseCode below then
                // waits for the server's reply.
                output.close();
            }

            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    // A 200 reply with a content length of zero means no file record, so null is
                    // returned and the template is left unchanged. An unknown length of -1 is
                    // still read.
                    if (connection.getContentLength() == 0)
                        return null;
                    try {
                        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8");

                        // Read the stream into a bufferred string.
                        StringBuilder sb = new StringBuilder();
                        {
                            char[] buffer = new char[4096];
                            int len;
                            while ((len = reader.read(buffer)) > -1)
                                sb.append(buffer, 0, len);
                        }

                        if (sb.length() == 0)
                            return null;

                        // Parse the json.
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        // The file server reports errors inside a 200 body that has a code field.
                        // The code is mapped through parseCode and thrown together with the
                        // message.
                        if (jsonObject.has("code"))
                            throw new SMSUploadFileException(
                                    SMSUploadFileException.parseCode(jsonObject.optInt("code")), jsonObject.optString("message"));

                        SMSFile smsFile = SerializationHelper.parseSMSFile(jsonObject);
                        // The new file is appended to the template's list, and a list with
                        // capacity 1 is created first when the template has none.
                        if (template.getFiles() == null)
                            template.setFiles(new ArrayList<SMSFile>(1));

                        template.getFiles().add(smsFile);
                        return smsFile;
                    } catch (JSONException ex) { throw new SMSSerializationException(ex, statusCode); }

                case 500:
                    // A 500 carries no detail here. Any status other than 200 or 500 becomes
                    // SMSHttpStatusException with that status code.
                    throw new SMSUploadFileException(SMSUploadFileException.Code.UNKNOWN);
                default:
                    throw new SMSHttpStatusException(statusCode);
            }
        } catch (IOException ex) { throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Northwind Planning File Server.", ex); }
        finally { connection.disconnect(); }
    }
    /**
     * Copies the download into output, then closes both streams in finally, the caller's output
     * included, so output cannot be written to afterwards. When the reply was empty, output is
     * only flushed before it is closed.
     */
    public void downloadFile(SMSFile file, OutputStream output) throws SMSDownloadFileException, SMSException {
        InputStream input = null;
        byte[] buffer = new byte[4096];

        try {
            input = downloadFile(file);
            int len;
            // A reply without content gives no stream; nothing to copy then.
            if (input != null)
                while ((len = input.read(buffer)) > -1)
                    output.write(buffer, 0, len);
            output.flush();
        } catch (IOException ex) { throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Northwind Planning File Server.", ex); }
        finally {
            try { input.close(); } catch (Throwable ex) {}
            try { output.close(); } catch (Throwable ex) {}
        }
    }
    /**
     * The returned stream keeps the connection open, and the caller must close it to release the
     * connection. null is returned instead when the reply has a content length of zero.
     */
    public InputStream downloadFile(SMSFile file) throws SMSDownloadFileException, SMSException {
        HttpURLConnection connection;
        try {
            // The file id and the session key travel in the query string, the session key under
            // the name s.
            connection = (HttpURLConnection)(new URL(
                    smsFileServerUrl + "/download?id=" + Long.toString(file.getSmsFileId()) + "&s=" + ensureSession()))
                    .openConnection();
        } catch (IOException ex) { throw new SMSConnectionException(ex); }

        try {
            connection.setRequestMethod("GET");
            // The 10 000 ms read timeout applies to each blocking read, including reads on the
            // stream handed back to the caller.
            connection.setReadTimeout(10000);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.connect();

            int responseCode = connection.getResponseCode();
            switch(responseCode) {
                case 200:
                    if (connection.getContentLength() == 0)
                        return null;
                    else
                        return new HttpResponseInputStream(connection);
                // Statuses 500, 501, 502, 503, 505 and 507 map to specific download error codes.
                // 504 and 506 fall to the default case and become SMSHttpStatusException, like any
                // other unexpected status.
                case 500: throw new SMSDownloadFileException(SMSDownloadFileException.Code.UNKNOWN);
                case 501: throw new SMSDownloadFileException(SMSDownloadFileException.Code.NO_SESSION_ID);
                case 502: throw new SMSDownloadFileException(SMSDownloadFileException.Code.BAD_REQUEST);
                case 503: throw new SMSDownloadFileException(SMSDownloadFileException.Code.NO_FILE_ID);
                case 505: throw new SMSDownloadFileException(SMSDownloadFileException.Code.PERMISSION);
                case 507: throw new SMSDownloadFileException(SMSDownloadFileException.Code.FILE_NOT_FOUND);
                default: throw new SMSHttpStatusException(responseCode);
            }
        }
        catch (IOException ex) {
            // On an I/O failure the connection is released here, because no stream was handed out
            // that could release it.
            connection.disconnect();
            throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Northwind Planning File Server.", ex);
        }
    }
    /**
     * Only null is rejected locally. Deletion goes through the JSON API with its retry behaviour,
     * not through the file server.
     */
    public void deleteFile(Long smsFileId) throws SMSDeleteFileException, SMSException {
        if (smsFileId == null)
            throw new SMSDeleteFileException(SMSDeleteFileException.Code.SMS_FILE_ID_NOT_SPECIFIED);

        // Prepare the JSON request.
        JSONStringer json = new JSONStringer();
        try {
            JSONWriter obj = json.object();
            obj.key("sessionKey").value(ensureSession());   // sessionKey
            obj.key("smsFileId").value(smsFileId);          // smsFileId

            obj.endObject();
        } catch (Throwable ex) { throw new SMSSerializationException(ex); }

        // Execute the request.
        try {
            post("/planning/api/deleteFile", json.toString());
            return;
        } catch (SMSErrorJsonException ex) { throw new SMSDeleteFileException(SerializationHelper.parseSMSError(ex.getJson())); }
    }

    //==================================================================================================================
    public static class SMSErrorJsonException extends Exception {
        /**
         * Holds the parsed error body of a 500 reply, so each public method can turn it into its
         * own typed exception through parseSMSError.
         */
        private JSONObject json; public JSONObject getJson() { return json; }
        public SMSErrorJsonException(JSONObject json) { this.json = json; }
    }

    /**
     * Reads the volatile field once into a local. It throws SMSSessionException when no login has
     * succeeded yet, so each request uses the key of whichever session is current when its body is
     * built.
     */
    protected String ensureSession() throws SMSSessionException {
        SMSSession s = session;
        if (s == null) throw new SMSSessionException();
        return s.getSessionKey();
    }
    /**
     * Reads and parses the response body. Of the callers here, only logout passes true to skip
     * reading it.
     */
    protected JSONObject post(String path, String json) throws SMSException, SMSErrorJsonException {
        return post(path, json, false);
    }
    /**
     * Every request goes through here. A 401 from the server arrives as SMSSessionException and
     * triggers one re-login and one replay; a communication failure is replayed once with the
     * unchanged body, and a second failure propagates. Other failures propagate at once.
     */
    protected JSONObject post(String path, String json, boolean consumeResponse) throws SMSException, SMSErrorJsonException {
        // SMSSessionException is caught before SMSCommunicationException, so a 401 never takes the
        // plain replay path.
        try {
            return doPost(path, json, consumeResponse);
        } catch (SMSSessionException ex) {
            // Re-login happens only while credentials are stored. If no login was made, or login
            // failed while building its body, the original SMSSessionException propagates
            // unchanged.
            if (username != null) {
                try {
                    // The lock is on the class, so expiries across all instances wait for one
                    // another. username is checked again inside the lock because login clears it
                    // for a moment while running.
                    synchronized (StandardSMSPlanningSession.class) {
                        if (username != null) {
                            System.out.println("NorthwindPlanning session expired.  Logging back into NorthwindPlanning...");
                            login(username, password, partnerKey);
                        }
                    }
                    // The original body is parsed again and its sessionKey replaced with the new
                    // key, so the replay carries the fresh session while every other field is sent
                    // as before.
                    JSONObject obj = new JSONObject(json);
                    obj.put("sessionKey", ensureSession());
                    return doPost(path, obj.toString(), consumeResponse);
                } catch (Throwable nested) {
                    // Any failure during re-login or the replay, including an error JSON from the
                    // server, is wrapped in a plain SMSException, so for that call the caller does
                    // not get the method's typed exception.
                    throw new SMSException("Your session expired and were unable to obtain a new one.", nested);
                }
            } else throw ex;
        } catch (SMSCommunicationException ex) {
            // The replay is not guarded: a second communication failure, or a 401 on the replay,
            // reaches the caller directly.
            return doPost(path, json, consumeResponse);
        }
    }
    /**
     * Makes exactly one POST per call with the body encoded as UTF-8, and sets no Content-Type
     * header itself. It maps the status codes: 200 gives the parsed body or null, 401 gives
     * SMSSessionException, 403 gives SMSAuthenticationException, 400 and 405 give
     * SMSBadRequestException, and 500 gives the error JSON.
     */
    protected JSONObject doPost(String path, String json, boolean consumeResponse) throws SMSException, SMSErrorJsonException {
        int responseCode = 500;
        try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(smsServerUrl + path)).openConnection();
            try {
                // Setup the HttpUrlConnection as necessary.
                connection.setRequestMethod("POST");
                // The read timeout is 10 000 ms. No connect timeout is set here.
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                connection.connect();

                // Write the request json to the connection.
                OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                output.write(json);
                output.flush();
                output.close();

                // Get the response code, and filter out HTTP Errors.
                responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case 200:
                        // When consumeResponse is true, or the content length is exactly 0, the
                        // body is skipped and null is returned after the switch. An unknown length
                        // of -1 is still read.
                        if (!consumeResponse && connection.getContentLength() != 0)
                        try {
                            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8");

                            // Read the stream into a bufferred string, decoded as UTF-8.
                            StringBuilder sb = new StringBuilder();
                            {
                                char[] buffer = new char[4096];
                                int len;
                                while ((len = reader.read(buffer)) > -1)
                                    sb.append(buffer, 0, len);
                            }

                            // An empty body read from a reply of unknown length also yields null.
                            if (sb.length() == 0)
                                return null;

                            // Parse the json.
                            return new JSONObject(new JSONTokener(sb.toString()));
                        } catch (JSONException ex) { throw new SMSSerializationException(ex, responseCode); }
                        return null;

                    // 401 is the status post watches for to log in again. 403 and the bad-request
                    // statuses are never retried.
                    case 401: throw new SMSSessionException();
                    case 403: throw new SMSAuthenticationException();
                    case 400:
                    case 405: throw new SMSBadRequestException();
                    case 500:
                        try {
                        // Error bodies are read from getErrorStream. A non-empty body is always
                        // raised as SMSErrorJsonException, and a body that is not valid JSON
                        // becomes SMSSerializationException carrying the 500 status.
                        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(connection.getErrorStream()), "UTF-8");

                        // Read the stream into a bufferred string.
                        StringBuilder sb = new StringBuilder();
                        {
                            char[] buffer = new char[4096];
                            int len;
                            while ((len = reader.read(buffer)) > -1)
                                sb.append(buffer, 0, len);
                        }

                        // A 500 without an error body is a failure all the same.
                        if (sb.length() == 0)
                            throw new SMSHttpStatusException(responseCode);

                        // Parse the error json.
                        throw new SMSErrorJsonException(new JSONObject(sb.toString()));
                        } catch (JSONException ex) { throw new SMSSerializationException(ex, responseCode); }
                }
            } finally {
                // The connection is released on every path, including the status exceptions thrown
                // from the switch.
                connection.disconnect();
            }
        } catch (IOException ex) { throw new SMSCommunicationException("Unexpected communication exception occurred while communicating with a Northwind Planning Server.", ex); }

        // Any other status code is unexpected.
        throw new SMSHttpStatusException(responseCode);
    }

    //==================================================================================================================
    public static String removeExtension(String name) {
        // Returns an empty string for null. Otherwise it returns the trimmed name up to its last
        // dot, trimmed again. For example, " report.v2.pdf " gives "report.v2", and ".bashrc"
        // gives an empty string.
        if (name == null) return "";

        name = name.trim();
        int lastDot = name.lastIndexOf(".");
        if (lastDot < 0)
            return name;

        return name.substring(0, lastDot).trim();
    }
    /**
     * Counterpart of removeExtension: it returns the text after the last dot, trimmed, or an empty
     * string when there is no dot. For example, "archive.tar.gz" gives "gz", and "notes." gives an
     * empty string.
     */
    public static String getExtension(String name) {
        if (name == null) return "";

        name = name.trim();
        int lastDot = name.lastIndexOf(".");
        if (lastDot < 0)
            return "";

        return name.substring(lastDot + 1).trim();
    }

    /**
     * Forwards reads, skips, available and mark calls to a buffered wrapper around the response
     * stream. close acts on the connection itself, and that close is what releases the connection
     * for callers of downloadFile.
     */
    public static class HttpResponseInputStream extends InputStream {
        private HttpURLConnection connection;
        private InputStream contentStream;
        public HttpResponseInputStream(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // The response stream is opened here, so a failure surfaces from the constructor as
            // IOException, which downloadFile turns into SMSCommunicationException.
            this.contentStream = new BufferedInputStream(connection.getInputStream());
        }
        public int read() throws IOException { return contentStream.read(); }
        public int read(byte[] b) throws IOException { return contentStream.read(b); }
        public int read(byte[] b, int off, int len) throws IOException { return contentStream.read(b, off, len); }
        public long skip(long n) throws IOException { return contentStream.skip(n); }
        public int available() throws IOException { return contentStream.available(); }
        /**
         * Calls disconnect instead of closing the buffered stream, which ends the connection even
         * if unread data remains.
         */
        public void close() throws IOException { connection.disconnect(); }
        public void mark(int readlimit) { contentStream.mark(readlimit); }
        public void reset() throws IOException { contentStream.reset(); }
        public boolean markSupported() { return contentStream.markSupported(); }
    }
}
