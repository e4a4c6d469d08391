/*
 * Runs the same checks against both SMSPlanningSession implementations, DefaultSMSPlanningSession
 * and StandardSMSPlanningSession. Each test starts its own PlanningStubServer on a free port and
 * stops it afterwards. Most tests drive a real HTTP exchange: login rules, the template, file,
 * account and case calls, mapping of server errors to each call's Code, and logging in again after
 * the server restarts. Two tests need no server: one checks arguments that are rejected before any
 * request, and one parses JSON with keys left out. The class-level timeout applies to every test.
 */
package com.belrotix.zimmer.sms.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import planningstub.PlanningStubServer;

/**
 * Running each test on a separate thread lets a read that never returns fail the test after 20
 * seconds instead of hanging the build.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PlanningSessionTest {
	private PlanningStubServer stub;
	private String url;

	@TempDir
	File dir;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; the URL is built from the port actually bound.
		stub = PlanningStubServer.start(0);
		url = "http://127.0.0.1:" + stub.getPort();
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	/** Both sessions, logged in to the stand-in. */
	private List<SMSPlanningSession> sessions() throws Exception {
		// Both sessions log in with the credentials the server accepts. The same URL serves as
		// both the planning server and the file server.
		List<SMSPlanningSession> sessions = List.of(new DefaultSMSPlanningSession(url, url), new StandardSMSPlanningSession(url, url));
		for (SMSPlanningSession session : sessions) session.login("planner", "secret", "key");
		return sessions;
	}

	/** How many of this process's open file descriptors point at the file. */
	private static long opened(File file) throws IOException {
		// Lists /proc/self/fd, so this works only on Linux. It counts the descriptors whose link
		// target is the file's absolute path. A descriptor that closes while the list is read
		// can't be resolved and counts as no match.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try { return Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath()); }
				catch (IOException ex) { return false; }
			}).count();
		}
	}

	/**
	 * Sets only the fields a save needs. serverErrorsMapToCallCodes shows that without the patient
	 * id the save fails with PATIENT_LAST_NAME_OR_ID_NOT_SPECIFIED.
	 */
	private static SMSTemplate newTemplate() {
		SMSTemplate template = new SMSTemplate();
		template.setTemplateId("D-1");
		template.setSmsSurgeonId(2L);
		template.setPatientId("P-9");
		return template;
	}

	@Test
	void planningApiThroughPooledClient() throws Exception {
		DefaultSMSPlanningSession session = new DefaultSMSPlanningSession(url, url);
		assertEquals(11L, session.login("planner", "secret", "key").getUserId());
		SMSTemplate template = newTemplate();
		// saveTemplate both returns the new id and writes it into the template passed in.
		Long id = session.saveTemplate(template);
		assertEquals(id, template.getSmsTemplateId());

		File scan = new File(dir, "scan.dcm");
		Files.writeString(scan.toPath(), "dicom bytes");
		// Uploads and downloads go to the file server alone.
		session.getSmsClient().close();
		// Succeeds while the planning client is closed, which shows the upload used only the file
		// server. The size 11 is the length of "dicom bytes".
		SMSFile uploaded = session.uploadFile(template, "Image", scan);
		// No descriptor left on the file shows that the upload closed its input.
		assertEquals(0, opened(scan));
		assertEquals(List.of("scan", "dcm", "Image", 11), List.of(uploaded.getName(), uploaded.getExtension(),
				uploaded.getDescription(), uploaded.getSize()));
		byte[] bytes = "note text".getBytes(StandardCharsets.UTF_8);
		// The stream overload takes its name and length from the caller, here 9 bytes.
		SMSFile streamed = session.uploadFile(template, "note.txt", "Note", new ByteArrayInputStream(bytes), bytes.length);
		// The client is reopened before getTemplate, which goes to the planning server.
		session.getSmsClient().reopen();
		assertEquals(2, session.getTemplate(id).getFiles().size());

		// The returned stream is closed by try-with-resources once the body is read.
		try (InputStream input = session.downloadFile(uploaded)) {
			assertEquals("dicom bytes", new String(input.readAllBytes(), StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// This overload copies the body into the given OutputStream instead of returning a stream.
		session.downloadFile(streamed, output);
		assertEquals("note text", output.toString(StandardCharsets.UTF_8));

		SMSAccount[] accounts = session.listAccounts(2L);
		assertEquals(1, accounts.length);
		assertEquals("St. Mary Hospital", accounts[0].getName());

		session.associateTemplateToCase(id, 103L);
		assertEquals(103L, session.getTemplate(id).getSmsCaseId());
		session.disassociateTemplateFromCase(id);
		assertNull(session.getTemplate(id).getSmsCaseId());

		// Once "scan" is deleted, only the note's file is left, listed by its name without the
		// extension.
		session.deleteFile(uploaded.getSmsFileId());
		assertEquals(List.of("note"), List.of(session.getTemplate(id).getFiles().get(0).getName()));
		session.deleteTemplate(id);
		// Deleting the template leaves surgeon 2 with none, when listed with an empty filter.
		assertEquals(0, session.listTemplates(2L, "").length);

		session.logout();
		// Once logged out, a download fails with PERMISSION instead of logging in again.
		assertEquals(SMSDownloadFileException.Code.PERMISSION,
				assertThrows(SMSDownloadFileException.class, () -> session.downloadFile(streamed)).getCode());
		session.close();
	}

	@Test
	void planningApiThroughUrlConnection() throws Exception {
		StandardSMSPlanningSession session = new StandardSMSPlanningSession(url, url);
		session.login("planner", "secret", "key");
		// The server gives surgeon 1 two accounts, where surgeon 2 had one.
		assertEquals(2, session.listAccounts(1L).length);
		SMSTemplate template = newTemplate();
		// 3000 copies of a character that takes three bytes in UTF-8 make a 9000-byte name, which
		// must come back unchanged from the save and the fetch.
		String name = "\u4e2d".repeat(3000);
		template.setPatientLastName(name);
		Long id = session.saveTemplate(template);
		assertEquals(name, session.getTemplate(id).getPatientLastName());
		File save = new File(dir, "p.ovs");
		// An empty file checks that a zero-length upload and download work.
		Files.writeString(save.toPath(), "");
		SMSFile file = session.uploadFile(template, "Save", save);
		assertEquals(0, opened(save));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		session.downloadFile(file, output);
		assertEquals(0, output.size());

		session.associateTemplateToCase(id, 103L);
		session.disassociateTemplateFromCase(id);
		assertNull(session.getTemplate(id).getSmsCaseId());
		session.deleteFile(file.getSmsFileId());
		assertTrue(session.getTemplate(id).getFiles().isEmpty());
		session.deleteTemplate(id);
		// After the delete, fetching the template maps to TEMPLATE_DOES_NOT_EXIST.
		assertEquals(SMSGetTemplateException.Code.TEMPLATE_DOES_NOT_EXIST,
				assertThrows(SMSGetTemplateException.class, () -> session.getTemplate(id)).getCode());

		// tryLogout reports success as true. With the server stopped it returns false rather than
		// throwing.
		assertTrue(session.tryLogout());
		stub.stop();
		assertFalse(session.tryLogout());
	}

	@Test
	void loginRules() throws Exception {
		// Nothing is expected to answer on port 1, so these codes must come from checks made
		// before any connection.
		String nowhere = "http://127.0.0.1:1";
		for (SMSPlanningSession session : List.of(new DefaultSMSPlanningSession(nowhere, nowhere),
				new StandardSMSPlanningSession(nowhere, nowhere))) {
			// A user name of only whitespace counts as not specified, as do a null password and an
			// empty partner key below.
			assertEquals(SMSLoginException.Code.USERNAME_NOT_SPECIFIED,
					assertThrows(SMSLoginException.class, () -> session.login(" ", "secret", "key")).getCode());
			assertEquals(SMSLoginException.Code.PASSWORD_NOT_SPECIFIED,
					assertThrows(SMSLoginException.class, () -> session.login("planner", null, "key")).getCode());
			assertEquals(SMSLoginException.Code.PARTNER_KEY_NOT_SPECIFIED,
					assertThrows(SMSLoginException.class, () -> session.login("planner", "secret", "")).getCode());
		}
		for (SMSPlanningSession session : List.of(new DefaultSMSPlanningSession(url, url), new StandardSMSPlanningSession(url, url))) {
			// A wrong password maps to INVALID_USERNAME_PASSWORD_COMBO and carries the server's
			// message text.
			SMSLoginException wrong = assertThrows(SMSLoginException.class, () -> session.login("planner", "wrong", "key"));
			assertEquals(SMSLoginException.Code.INVALID_USERNAME_PASSWORD_COMBO, wrong.getCode());
			assertEquals("invalid username password combo.", wrong.getMessage());
		}
	}

	@Test
	void answersWithoutBodyFail() throws Exception {
		// Only "planner" may log in, others get 401; every other call gets 500 without a body.
		AtomicInteger requests = new AtomicInteger();
		// Port 0 again lets the system choose; the real port is read back from the server's
		// address.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean login = exchange.getRequestURI().getPath().endsWith("/login");
			byte[] session = "{\"sessionKey\":\"k\",\"smsUserId\":1,\"smsDistributorId\":1,\"smsContactId\":1}".getBytes(StandardCharsets.UTF_8);
			if (login && new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("planner")) {
				exchange.sendResponseHeaders(200, session.length);
				exchange.getResponseBody().write(session);
			} else exchange.sendResponseHeaders(login ? 401 : 500, login ? -1 : 0);
			exchange.close();
		});
		bare.start();
		String bareUrl = "http://127.0.0.1:" + bare.getAddress().getPort();
		try {
			for (SMSPlanningSession session : List.of(new DefaultSMSPlanningSession(bareUrl, bareUrl),
					new StandardSMSPlanningSession(bareUrl, bareUrl))) {
				// The counter is reset for each implementation, so the check below counts only
				// that session's requests.
				requests.set(0);
				assertThrows(SMSSessionException.class, () -> session.login("nurse", "ward7", "key"));
				// Exactly one request shows that a rejected login is not retried.
				assertEquals(1, requests.get());
				session.login("planner", "secret", "key");
				// A 500 reply with an empty body must still surface as an SMSException.
				assertThrows(SMSException.class, () -> session.deleteTemplate(5L));
			}
		} finally {
			// Stops with no delay, even when an assertion failed.
			bare.stop(0);
		}
	}

	@Test
	void expiredSessionLogsInAgain() throws Exception {
		List<SMSPlanningSession> sessions = sessions();
		stub.stop();
		// Restarts the server on the same port, taken from the URL, so the sessions reach a server
		// that doesn't know their session keys.
		stub = PlanningStubServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
		for (SMSPlanningSession session : sessions) {
			String expired = session.getSession().getSessionKey();
			// The call still succeeds, listing 3 surgeons for an empty filter, and the changed key
			// shows the session logged in again.
			assertEquals(3, session.listSurgeons("").length);
			assertFalse(expired.equals(session.getSession().getSessionKey()));
		}
	}

	@Test
	void argumentsCheckedBeforeAnyRequest() {
		String nowhere = "http://127.0.0.1:1";
		// The start is 2000 ms after the epoch and the end 1000 ms, so start comes after end.
		Date start = new Date(2000), end = new Date(1000);
		for (SMSPlanningSession session : List.of(new DefaultSMSPlanningSession(nowhere, nowhere),
				new StandardSMSPlanningSession(nowhere, nowhere))) {
			assertEquals(SMSListCasesException.Code.END_DATE_NOT_SPECIFIED,
					assertThrows(SMSListCasesException.class, () -> session.listCases(null, 1L, start, null)).getCode());
			assertEquals(SMSListCasesException.Code.START_DATE_NOT_SPECIFIED,
					assertThrows(SMSListCasesException.class, () -> session.listCases(null, 1L, null, end)).getCode());
			// Equal start and end dates are rejected too, so the end must be strictly after the
			// start.
			assertEquals(SMSListCasesException.Code.INVALID_START_DATE_END_DATE_COMBO,
					assertThrows(SMSListCasesException.class, () -> session.listCases(null, 1L, start, start)).getCode());
			// An id of 0 counts as not specified, like the null id on the next call.
			assertEquals(SMSDeleteTemplateException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED,
					assertThrows(SMSDeleteTemplateException.class, () -> session.deleteTemplate(0L)).getCode());
			assertEquals(SMSAssociateTemplateToCaseException.Code.SMS_TEMPLATE_ID_NOT_SPECIFIED,
					assertThrows(SMSAssociateTemplateToCaseException.class, () -> session.associateTemplateToCase(null, 1L)).getCode());
			// A file name of only whitespace is rejected before the upload starts.
			assertEquals(SMSUploadFileException.Code.FILE_NAME_NOT_SPECIFIED, assertThrows(SMSUploadFileException.class,
					() -> session.uploadFile(newTemplate(), " ", "Save", new ByteArrayInputStream(new byte[0]), 0)).getCode());
		}
	}

	@Test
	void serverErrorsMapToCallCodes() throws Exception {
		for (SMSPlanningSession session : sessions()) {
			// Template 77 is unknown to the server; each call turns the server's error into its
			// own exception type and Code.
			assertEquals(SMSGetTemplateException.Code.TEMPLATE_DOES_NOT_EXIST,
					assertThrows(SMSGetTemplateException.class, () -> session.getTemplate(77L)).getCode());
			SMSTemplate noPatient = newTemplate();
			noPatient.setPatientId(null);
			assertEquals(SMSSaveTemplateException.Code.PATIENT_LAST_NAME_OR_ID_NOT_SPECIFIED,
					assertThrows(SMSSaveTemplateException.class, () -> session.saveTemplate(noPatient)).getCode());
			assertEquals(SMSListCasesException.Code.SPECIFIED_SURGEON_DOES_NOT_EXIST,
					assertThrows(SMSListCasesException.class, () -> session.listCases(null, 9L, null, null)).getCode());
			// A file id the server doesn't hold maps to FILE_NOT_FOUND on download.
			SMSFile missing = new SMSFile(77, 501, "gone", "Save", "ovs", 0, null);
			assertEquals(SMSDownloadFileException.Code.FILE_NOT_FOUND,
					assertThrows(SMSDownloadFileException.class, () -> session.downloadFile(missing)).getCode());
			// A template that claims id 77, which the server doesn't hold, makes an upload fail
			// with COULD_NOT_CREATE_FILE.
			SMSTemplate unsaved = newTemplate();
			unsaved.setSmsTemplateId(77L);
			assertEquals(SMSUploadFileException.Code.COULD_NOT_CREATE_FILE, assertThrows(SMSUploadFileException.class,
					() -> session.uploadFile(unsaved, "a.ovs", "Save", new ByteArrayInputStream(new byte[1]), 1)).getCode());
		}
	}

	@Test
	void templateWithoutOptionalKeysTakesDefaults() throws Exception {
		// JSON with only the id and empty lists must still parse, with defaults filled in for
		// every key left out.
		SMSTemplate template = SerializationHelper.parseSMSTemplate(
				new JSONObject("{\"smsTemplateId\":5,\"suggestedItems\":[],\"files\":[]}"));
		assertEquals(5L, template.getSmsTemplateId());
		assertEquals(TemplateStatus.PLANNING, template.getStatus());
		assertEquals(BodySide.UNKNOWN, template.getBodySide());
		assertEquals("", template.getTemplateId());
		assertNull(template.getSmsCaseId());
		assertTrue(template.getFiles().isEmpty());

		// A case missing required keys raises SMSSerializationException, and its message names the
		// type that failed.
		SMSSerializationException bad = assertThrows(SMSSerializationException.class,
				() -> SerializationHelper.parseSMSCases(new JSONArray("[{\"smsCaseId\":1}]")));
		assertTrue(bad.getMessage().contains("SMSCase"), bad.getMessage());
	}
}
