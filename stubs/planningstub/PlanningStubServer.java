/*
 * STAND-IN for the remote SMS Planning REST service and its file server, which cannot be had here.
 * It is not the real service: it keeps users, surgeons, accounts, cases, templates and files in
 * memory, seeded from seed.json beside it, and answers the calls the planning client makes, on one
 * port bound to 127.0.0.1. Sign-in is a plain stand-in: any non-blank partner key is taken.
 */
package planningstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class PlanningStubServer {
	private final HttpServer server;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<Long, JSONObject> surgeons = new TreeMap<Long, JSONObject>();
	private final Map<Long, JSONObject> accounts = new TreeMap<Long, JSONObject>();
	private final Map<Long, JSONObject> cases = new TreeMap<Long, JSONObject>();
	private final Map<Long, JSONObject> templates = new TreeMap<Long, JSONObject>();
	private final Map<Long, JSONObject> files = new TreeMap<Long, JSONObject>();
	private final Map<Long, byte[]> contents = new HashMap<Long, byte[]>();
	private long lastId = 1000;

	/**
	 * A failure the service reports with its code: 500 with {code, message} for the JSON calls.
	 */
	@SuppressWarnings("serial")
	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		PlanningStubServer stub = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in planning server at http://127.0.0.1:" + stub.getPort() + " (stop with Ctrl-C)");
	}

	/**
	 * Starts a stand-in with the seed data on the port, 0 for a free one.
	 */
	public static PlanningStubServer start(int port) throws IOException {
		return new PlanningStubServer(port);
	}

	private PlanningStubServer(int port) throws IOException {
		try (InputStream seed = PlanningStubServer.class.getResourceAsStream("seed.json")) {
			JSONObject data = new JSONObject(new JSONTokener(seed));
			for (Object o : data.getJSONArray("users")) users.put(((JSONObject) o).getString("username"), (JSONObject) o);
			index(data.getJSONArray("surgeons"), surgeons, "smsSurgeonId");
			index(data.getJSONArray("accounts"), accounts, "smsAccountId");
			index(data.getJSONArray("cases"), cases, "smsCaseId");
			index(data.getJSONArray("templates"), templates, "smsTemplateId");
			for (JSONObject template : templates.values()) {
				for (Object o : (JSONArray) template.remove("files")) {
					JSONObject file = (JSONObject) o;
					contents.put(file.getLong("smsFileId"), ((String) file.remove("content")).getBytes(StandardCharsets.UTF_8));
					file.put("smsTemplateId", template.getLong("smsTemplateId"));
					file.put("size", contents.get(file.getLong("smsFileId")).length);
					file.put("mimeType", mimeType(file.getString("extension")));
					files.put(file.getLong("smsFileId"), file);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/planning/api/", this::api);
		server.createContext("/upload", this::upload);
		server.createContext("/download", this::download);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void index(JSONArray array, Map<Long, JSONObject> map, String idKey) {
		for (Object o : array) map.put(((JSONObject) o).getLong(idKey), (JSONObject) o);
	}

	private static String mimeType(String extension) {
		String type = URLConnection.guessContentTypeFromName("f." + extension);
		return type == null ? "application/octet-stream" : type;
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, body);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) exchange.getResponseBody().write(body);
		exchange.close();
	}

	// The JSON calls under /planning/api/.

	private synchronized void api(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/planning/api/".length());
		JSONObject request;
		try {
			request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException ex) {
			send(exchange, 400, (JSONObject) null);
			return;
		}
		if (!call.equals("login") && !sessions.containsKey(request.optString("sessionKey"))) {
			send(exchange, 401, (JSONObject) null);
			return;
		}
		try {
			JSONObject reply = call(call, request);
			send(exchange, reply == null ? 404 : 200, reply);
		} catch (Failure f) {
			send(exchange, 500, new JSONObject().put("code", f.code).put("message", f.getMessage()));
		}
	}

	private JSONObject call(String call, JSONObject request) throws Failure {
		switch (call) {
			case "login": return login(request);
			case "logout": sessions.remove(request.getString("sessionKey")); return new JSONObject();
			case "saveTemplate": return saveTemplate(request.optJSONObject("saveTemplate", new JSONObject()));
			case "getTemplate": return templateView(template(request, 1, 2));
			case "deleteTemplate": return deleteTemplate(template(request, 1, 2));
			case "listTemplates": return listTemplates(request);
			case "listSurgeons": return listSurgeons(request);
			case "listAccounts": return listAccounts(request);
			case "listCases": return listCases(request);
			case "associateTemplateToCase": return associate(request);
			case "disassociateTemplateFromCase": template(request, 1, 2).remove("smsCaseId"); return new JSONObject();
			case "deleteFile": return deleteFile(request);
			default: return null;
		}
	}

	private JSONObject login(JSONObject request) throws Failure {
		String username = request.optString("username").trim();
		String password = request.optString("password").trim();
		if (username.isEmpty()) throw new Failure(0, "username was not specified.");
		if (password.isEmpty()) throw new Failure(1, "password was not specified.");
		if (request.optString("partnerKey").trim().isEmpty()) throw new Failure(2, "partnerKey was not specified.");
		JSONObject user = users.get(username);
		if (user == null || !user.getString("password").equals(password)) throw new Failure(4, "invalid username password combo.");

		String sessionKey = UUID.randomUUID().toString();
		sessions.put(sessionKey, user);
		return new JSONObject().put("sessionKey", sessionKey)
				.put("smsUserId", user.getLong("smsUserId"))
				.put("smsDistributorId", user.getLong("smsDistributorId"))
				.put("smsContactId", user.getLong("smsContactId"));
	}

	/**
	 * The id under the key, or a Failure with missingCode when it is absent.
	 */
	private static long id(JSONObject request, String key, int missingCode) throws Failure {
		if (!request.has(key)) throw new Failure(missingCode, "'" + key + "' was not specified.");
		return request.getLong(key);
	}

	private JSONObject template(JSONObject request, int missingCode, int unknownCode) throws Failure {
		JSONObject template = templates.get(id(request, "smsTemplateId", missingCode));
		if (template == null) throw new Failure(unknownCode, "Template does not exist.");
		return template;
	}

	/**
	 * The surgeon filter of a list call: null for none, a Failure with code 2 for an unknown one.
	 */
	private Long surgeonFilter(JSONObject request) throws Failure {
		if (!request.has("smsSurgeonId")) return null;
		long surgeonId = request.getLong("smsSurgeonId");
		if (!surgeons.containsKey(surgeonId)) throw new Failure(2, "Specified surgeon does not exist.");
		return surgeonId;
	}

	/**
	 * An empty search term matches everything; otherwise it must be part of one of the texts,
	 * ignoring case.
	 */
	private static boolean matches(String searchTerm, JSONObject json, String... keys) {
		if (searchTerm.isEmpty()) return true;
		for (String key : keys) {
			if (json.optString(key).toLowerCase().contains(searchTerm.toLowerCase())) return true;
		}
		return false;
	}

	private JSONObject saveTemplate(JSONObject sent) throws Failure {
		if (!sent.has("smsSurgeonId")) throw new Failure(2, "'smsSurgeonId' was not specified.");
		if (!surgeons.containsKey(sent.getLong("smsSurgeonId"))) throw new Failure(3, "User cannot access surgeon.");
		if (sent.optString("patientLastName").isEmpty() && sent.optString("patientId").isEmpty()) {
			throw new Failure(4, "patientLastName or patientId must be specified.");
		}
		JSONObject template;
		if (sent.has("smsTemplateId")) {
			template = templates.get(sent.getLong("smsTemplateId"));
			if (template == null) throw new Failure(5, "smsTemplateId is not a valid template.");
		} else {
			template = new JSONObject().put("smsTemplateId", ++lastId);
			templates.put(lastId, template);
		}
		// The case link and the files are kept by their own calls, not by a save.
		for (String key : new String[] { "templateId", "status", "description", "smsSurgeonId", "patientFirstName",
				"patientLastName", "patientId", "bodySide", "note", "suggestedItems" }) {
			template.put(key, sent.opt(key));
		}
		if (!template.has("status")) template.put("status", 0);
		return new JSONObject().put("smsTemplateId", template.getLong("smsTemplateId"));
	}

	/**
	 * A template as the service answers it: with its surgeon's names, its case's date and
	 * procedure, and its files.
	 */
	private JSONObject templateView(JSONObject template) {
		JSONObject view = new JSONObject(template.toString());
		JSONObject surgeon = surgeons.get(template.getLong("smsSurgeonId"));
		view.put("surgeonFirstName", surgeon.optString("firstName"));
		view.put("surgeonLastName", surgeon.optString("lastName"));
		JSONObject smsCase = cases.get(template.optLong("smsCaseId"));
		if (smsCase != null) {
			view.put("smsCaseDate", smsCase.getLong("surgeryDate"));
			view.put("smsCaseProcedure", smsCase.getString("procedure"));
		}
		if (!view.has("suggestedItems")) view.put("suggestedItems", new JSONArray());
		JSONArray fileList = new JSONArray();
		for (JSONObject file : files.values()) {
			if (file.getLong("smsTemplateId") == template.getLong("smsTemplateId")) fileList.put(file);
		}
		view.put("files", fileList);
		return view;
	}

	private JSONObject deleteTemplate(JSONObject template) {
		long templateId = template.getLong("smsTemplateId");
		templates.remove(templateId);
		files.values().removeIf(file -> file.getLong("smsTemplateId") == templateId);
		contents.keySet().retainAll(files.keySet());
		return new JSONObject();
	}

	private JSONObject listTemplates(JSONObject request) throws Failure {
		Long surgeonId = surgeonFilter(request);
		JSONArray list = new JSONArray();
		for (JSONObject template : templates.values()) {
			if ((surgeonId == null || template.getLong("smsSurgeonId") == surgeonId)
					&& matches(request.optString("searchTerm"), template, "templateId", "description",
							"patientFirstName", "patientLastName", "patientId")) {
				list.put(templateView(template));
			}
		}
		return new JSONObject().put("templates", list);
	}

	private JSONObject listSurgeons(JSONObject request) {
		JSONArray list = new JSONArray();
		for (JSONObject surgeon : surgeons.values()) {
			if (matches(request.optString("searchTerm"), surgeon, "firstName", "middleName", "lastName")) list.put(surgeon);
		}
		return new JSONObject().put("surgeons", list);
	}

	private JSONObject listAccounts(JSONObject request) throws Failure {
		Long surgeonId = surgeonFilter(request);
		JSONArray list = new JSONArray();
		for (JSONObject account : accounts.values()) {
			if (surgeonId == null || account.getJSONArray("smsSurgeonIds").toList().contains(surgeonId.intValue())) {
				list.put(new JSONObject().put("smsAccountId", account.getLong("smsAccountId"))
						.put("name", account.getString("name"))
						.put("accountNumber", account.getString("accountNumber")));
			}
		}
		return new JSONObject().put("accounts", list);
	}

	private JSONObject listCases(JSONObject request) throws Failure {
		Long surgeonId = surgeonFilter(request);
		JSONArray list = new JSONArray();
		for (JSONObject smsCase : cases.values()) {
			long surgeryDate = smsCase.getLong("surgeryDate");
			if ((surgeonId == null || smsCase.getLong("smsSurgeonId") == surgeonId)
					&& (!request.has("smsAccountId") || smsCase.getLong("smsAccountId") == request.getLong("smsAccountId"))
					&& (!request.has("startDate") || surgeryDate >= request.getLong("startDate"))
					&& (!request.has("endDate") || surgeryDate <= request.getLong("endDate"))) {
				JSONObject view = new JSONObject(smsCase.toString());
				JSONObject account = accounts.get(smsCase.getLong("smsAccountId"));
				view.put("accountName", account.getString("name"));
				view.put("accountNumber", account.getString("accountNumber"));
				JSONObject surgeon = surgeons.get(smsCase.getLong("smsSurgeonId"));
				view.put("surgeonFirstName", surgeon.optString("firstName"));
				view.put("surgeonLastName", surgeon.optString("lastName"));
				JSONArray templateIds = new JSONArray();
				for (JSONObject template : templates.values()) {
					if (template.optLong("smsCaseId") == smsCase.getLong("smsCaseId")) templateIds.put(template.getLong("smsTemplateId"));
				}
				list.put(view.put("associatedSMSTemplateIds", templateIds));
			}
		}
		return new JSONObject().put("cases", list);
	}

	private JSONObject associate(JSONObject request) throws Failure {
		long templateId = id(request, "smsTemplateId", 1);
		long caseId = id(request, "smsCaseId", 2);
		if (!templates.containsKey(templateId)) throw new Failure(3, "Template does not exist.");
		if (!cases.containsKey(caseId)) throw new Failure(5, "Case does not exist.");
		templates.get(templateId).put("smsCaseId", caseId);
		return new JSONObject();
	}

	private JSONObject deleteFile(JSONObject request) throws Failure {
		long fileId = id(request, "smsFileId", 1);
		if (files.remove(fileId) == null) throw new Failure(2, "User cannot access file.");
		contents.remove(fileId);
		return new JSONObject();
	}

	// The file server: /upload and /download.

	/**
	 * Stores a multipart/form-data upload (fields s, name, ext, oid, d, ot and the file part) with
	 * its template. Failures are answered 200 with {code, message}.
	 */
	private synchronized void upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		// ISO-8859-1 keeps one char a byte, so the file part is cut out unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) continue;
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			// Every part ends with the CRLF that comes before the next boundary.
			fields.put(name, part.substring(headersEnd + 4, part.length() - 2));
		}
		try {
			String session = fields.getOrDefault("s", "");
			if (session.isEmpty()) throw new Failure(1, "Session id was not specified.");
			if (!sessions.containsKey(session)) throw new Failure(7, "No session.");
			if (!fields.containsKey("file")) throw new Failure(2, "Bad file data field.");
			String name = text(fields, "name");
			if (name.isEmpty()) throw new Failure(3, "File name was not specified.");
			Long templateId = fields.containsKey("oid") && fields.get("oid").matches("\\d+") ? Long.valueOf(fields.get("oid")) : null;
			if (templateId == null || !templates.containsKey(templateId)) throw new Failure(6, "Could not create file.");

			byte[] content = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
			String extension = fields.getOrDefault("ext", "");
			JSONObject file = new JSONObject().put("smsFileId", ++lastId).put("smsTemplateId", templateId)
					.put("name", name)
					.put("description", text(fields, "d"))
					.put("extension", extension)
					.put("size", content.length)
					.put("mimeType", mimeType(extension));
			files.put(lastId, file);
			contents.put(lastId, content);
			send(exchange, 200, file);
		} catch (Failure f) {
			send(exchange, 200, new JSONObject().put("code", f.code).put("message", f.getMessage()));
		}
	}

	/**
	 * A text field of the upload, sent as UTF-8; "" when it is absent.
	 */
	private static String text(Map<String, String> fields, String name) {
		return new String(fields.getOrDefault(name, "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * GET /download?id=&s= answers the stored bytes, or the status the client maps to its codes.
	 */
	private synchronized void download(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		String id = query.get("id");
		if (!query.containsKey("s")) send(exchange, 501, new byte[0]);
		else if (id == null) send(exchange, 503, new byte[0]);
		else if (!sessions.containsKey(query.get("s"))) send(exchange, 505, new byte[0]);
		else if (!id.matches("\\d+")) send(exchange, 502, new byte[0]);
		else if (!contents.containsKey(Long.valueOf(id))) send(exchange, 507, new byte[0]);
		else send(exchange, 200, contents.get(Long.valueOf(id)));
	}
}
