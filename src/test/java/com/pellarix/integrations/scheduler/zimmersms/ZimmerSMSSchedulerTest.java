/*
 * Tests the scheduler against a PlanningStubServer started on a free loopback port for each test,
 * with the expected values taken from its seed data. Both service URLs are set as system
 * properties before the scheduler is built. Login, logoff, surgeon and case lookup, saving
 * entries, uploading a planner folder, listing records and downloading files go through the
 * scheduler. serverCopy reads back what the server holds through a separate session, so a save is
 * checked on the server and not on the client's copy.
 */
package com.pellarix.integrations.scheduler.zimmersms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrotix.zimmer.sms.planning.BodySide;
import com.belrotix.zimmer.sms.planning.SMSDownloadFileException;
import com.belrotix.zimmer.sms.planning.SMSFile;
import com.belrotix.zimmer.sms.planning.SMSLoginException;
import com.belrotix.zimmer.sms.planning.SMSPlanningSession;
import com.belrotix.zimmer.sms.planning.SMSTemplate;
import com.belrotix.zimmer.sms.planning.StandardSMSPlanningSession;
import com.pellarix.integrations.scheduler.Scheduler;
import com.pellarix.integrations.scheduler.SchedulerBodySide;
import com.pellarix.integrations.scheduler.SchedulerCase;
import com.pellarix.integrations.scheduler.SchedulerException;
import com.pellarix.integrations.scheduler.SchedulerPart;
import com.pellarix.integrations.scheduler.SchedulerPlanningEntry;
import com.pellarix.integrations.scheduler.SchedulerSurgeon;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import planningstub.PlanningStubServer;

class ZimmerSMSSchedulerTest {
	/**
	 * The full surgeon name as the server lists it; getNamedSurgeon looks it up by this exact
	 * string.
	 */
	private static final String LEE = "Dr. Ann Marie Lee MD";

	private PlanningStubServer stub;
	private String url;
	private Scheduler scheduler;

	/**
	 * A fresh folder for each test, used as both the download target and the upload source.
	 */
	@TempDir
	File dir;

	@BeforeEach
	void start() throws Exception {
		stub = PlanningStubServer.start(0);
		url = "http://127.0.0.1:" + stub.getPort();
		// These properties are JVM-wide; each test overwrites them with its own port before
		// building the scheduler.
		System.setProperty("sms.server.url", url);
		System.setProperty("sms.file.server.url", url);
		scheduler = new ZimmerSMSScheduler();
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	/**
	 * Logs in with the seeded credentials, which most tests need before they make any other call.
	 */
	private SchedulerSurgeon loginAsLee() throws Exception {
		scheduler.doLogin("planner", "secret");
		return scheduler.getNamedSurgeon(LEE);
	}

	/** What the server holds for a saved entry, read with a session of its own. */
	private SMSTemplate serverCopy(SchedulerPlanningEntry entry) throws Exception {
		StandardSMSPlanningSession session = new StandardSMSPlanningSession(url, url);
		// The server rejects a login whose partner key is blank, so a non-blank one is passed.
		session.login("planner", "secret", "key");
		// The cast holds only for entries this scheduler created, and the template id is known
		// only after savePlanningEntry.
		return session.getTemplate(((ZimmerSMSPlanningEntry) entry).getSMSTemplate().getSmsTemplateId());
	}

	private static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		// Downloads go into one folder per template, so a name reads like "T-502/session.ovs".
		for (File file : files) names.add(file.getParentFile().getName() + "/" + file.getName());
		return names;
	}

	@Test
	void signsInAndOff() throws Exception {
		scheduler.doLogin("planner", "secret");
		// Reads the private field by name through reflection, so renaming mSession breaks this
		// test.
		Field field = ZimmerSMSScheduler.class.getDeclaredField("mSession");
		field.setAccessible(true);
		SMSPlanningSession session = (SMSPlanningSession) field.get(scheduler);
		SMSFile seeded = new SMSFile(901, 501, "plan", Scheduler.COMMIT_FILE, "ova", 0, null);
		// A download before logoff shows the session works, so the later failure comes from the
		// logoff.
		session.downloadFile(seeded).close();

		scheduler.doLogoff();
		// The server drops the session key on logout, and the same session object then reports
		// PERMISSION.
		SMSDownloadFileException ex = assertThrows(SMSDownloadFileException.class, () -> session.downloadFile(seeded));
		assertEquals(SMSDownloadFileException.Code.PERMISSION, ex.getCode());
	}

	@Test
	void loginFailuresAreLoginFailed1() {
		SchedulerException wrong = assertThrows(SchedulerException.class, () -> scheduler.doLogin("planner", "wrong"));
		assertEquals("Login Failed 1", wrong.getMessage());
		assertEquals(SMSLoginException.Code.INVALID_USERNAME_PASSWORD_COMBO, ((SMSLoginException) wrong.getCause()).getCode());

		// The server trims the password, so " " counts as not specified. Both failures share one
		// message, and only the cause tells them apart.
		SchedulerException blank = assertThrows(SchedulerException.class, () -> scheduler.doLogin("planner", " "));
		assertEquals("Login Failed 1", blank.getMessage());
		assertEquals(SMSLoginException.Code.PASSWORD_NOT_SPECIFIED, ((SMSLoginException) blank.getCause()).getCode());
	}

	@Test
	void findsSurgeons() throws Exception {
		scheduler.doLogin("planner", "secret");
		assertEquals(List.of("Carl Moss", LEE, "Rita Okafor"), new ArrayList<String>(scheduler.listSurgeons().keySet()));
		// Surgeon ids are strings here, though the server keys them by number.
		assertEquals("2", scheduler.getNamedSurgeon("Carl Moss").getID());
		assertEquals(LEE, scheduler.getSurgeonFromID("1").getName());
	}

	@Test
	void unknownSurgeonOrCaseIsReported() throws Exception {
		SchedulerSurgeon lee = loginAsLee();
		assertEquals("Surgeon not found", assertThrows(SchedulerException.class,
				() -> scheduler.getSurgeonFromID("99")).getMessage());
		assertEquals("No Case Found", assertThrows(SchedulerException.class,
				() -> scheduler.getSchedulerCaseFiles(dir, lee.getID(), "103", null)).getMessage());
	}

	@Test
	void listsCasesOfSurgeon() throws Exception {
		Map<Long, SchedulerCase> cases = scheduler.listCases(loginAsLee());
		assertEquals(List.of(101L, 102L), new ArrayList<Long>(cases.keySet()));
		SchedulerCase first = cases.get(101L);
		// getSurgeryDate gives Date.toString, which depends on the default time zone, so the
		// expected value is built the same way.
		assertEquals(new Date(1799395200000L).toString(), first.getSurgeryDate());
		List<String> plans = new ArrayList<String>();
		for (SchedulerPlanningEntry plan : first.getPlanningRecords()) plans.add(plan.getName());
		assertEquals(List.of("Left hip plan", "Left hip revision"), plans);
	}

	@Test
	void savesPlanningEntryToCase() throws Exception {
		SchedulerSurgeon lee = loginAsLee();
		SchedulerPlanningEntry entry = scheduler.createPlanningEntry("H-1", "Knee plan", lee);
		Map<String, SchedulerPart> parts = new TreeMap<String, SchedulerPart>();
		// The TreeMap keeps K-1 before K-2, which the index 1 check below relies on.
		parts.put("K-1", new SchedulerPart("K-1", "Femoral component", 1));
		parts.put("K-2", new SchedulerPart("K-2", "Tibial insert", 2));
		entry.addParts(parts);
		// The last name comes first: "Major" is saved as the last name and "Mary" as the first
		// name.
		entry.addPatientDetails("Major", "Mary", "M", "Ms.", "", "P-1002");
		entry.addBodySide(SchedulerBodySide.RIGHT_SIDE);
		entry.addNote("Check alignment");
		entry.savePlanningEntry(scheduler.listCases(lee).get(102L));

		SMSTemplate saved = serverCopy(entry);
		assertEquals("H-1", saved.getTemplateId());
		assertEquals("Knee plan", saved.getDescription());
		assertEquals(List.of("Mary", "Major", "P-1002"),
				List.of(saved.getPatientFirstName(), saved.getPatientLastName(), saved.getPatientId()));
		assertEquals(BodySide.RIGHT, saved.getBodySide());
		assertEquals("Check alignment", saved.getNote());
		assertEquals(102L, saved.getSmsCaseId());
		assertEquals("K-2", saved.getSuggestedItems().get(1).getZimmerItemNumber());
		assertEquals(2, saved.getSuggestedItems().get(1).getQuantity());
	}

	@Test
	void uploadsPlannerFolder() throws Exception {
		SchedulerSurgeon lee = loginAsLee();
		SchedulerPlanningEntry entry = scheduler.createPlanningEntry("U-1", "Upload", lee);
		entry.addPatientDetails("Doe", "John", null, null, null, "P-1001");
		// Saving with null links no case. The server refuses a save that has neither a patient
		// last name nor a patient id.
		entry.savePlanningEntry(null);
		for (String name : new String[] { "a.ova", "b.OVS", "c.ovj", "d.ovr", "e.dcm", "f.txt" }) {
			Files.writeString(new File(dir, name).toPath(), "data of " + name);
		}

		// With false, the folder's planner files are uploaded by extension.
		scheduler.uploadPlannerFiles(entry, dir, false);
		Map<String, String> sent = new TreeMap<String, String>();
		for (SMSFile file : serverCopy(entry).getFiles()) {
			sent.put(file.getName() + "." + file.getExtension(), file.getDescription());
		}
		// The uppercase .OVS still matches. The .ovj and .ovr files get ".jpg" added to their
		// extension and image descriptions, and the .dcm and .txt files are not sent.
		assertEquals(Map.of("a.ova", Scheduler.COMMIT_FILE, "b.OVS", Scheduler.SAVE_FILE,
				"c.ovj.jpg", Scheduler.TEMPLATED_IMAGE_FILE, "d.ovr.jpg", Scheduler.REPORT_IMAGE_FILE), sent);
		// The uploaded .ovj and .ovr files are gone from the folder afterwards, while the rest
		// stay.
		assertEquals(List.of("a.ova", "b.OVS", "e.dcm", "f.txt"), List.of(dir.list()).stream().sorted().toList());

		File images = new File(dir, "images");
		images.mkdir();
		Files.writeString(new File(images, "x.jpg").toPath(), "jpeg");
		// With true, the folder is taken as images: x.jpg is stored as "x", the fifth file (index
		// 4), with a size of 4, the bytes of "jpeg".
		scheduler.uploadPlannerFiles(entry, images, true);
		SMSFile image = serverCopy(entry).getFiles().get(4);
		assertEquals(List.of("x", Scheduler.IMAGE_FILE, 4), List.of(image.getName(), image.getDescription(), image.getSize()));
	}

	@Test
	void listsPlannerRecordsOfSurgeon() throws Exception {
		Map<String, SchedulerPlanningEntry> records = scheduler.listPlannerRecords(loginAsLee());
		assertEquals(List.of("T-501", "T-502"), new ArrayList<String>(records.keySet()));
		assertEquals("Left hip revision", records.get("T-502").getName());
		// A surgeon without templates gives an empty map, not a failure.
		assertTrue(scheduler.listPlannerRecords(scheduler.getNamedSurgeon("Carl Moss")).isEmpty());
	}

	@Test
	void downloadsFilesOfPlanOrCase() throws Exception {
		SchedulerSurgeon lee = loginAsLee();
		// Naming plan 502 downloads only that template's file into its own folder.
		List<File> plan = scheduler.getSchedulerCaseFiles(dir, lee.getID(), "101", "502");
		assertEquals(List.of("T-502/session.ovs"), names(plan));
		assertEquals("save of T-502", Files.readString(plan.get(0).toPath()));

		// An empty plan id downloads the files of every template in the case.
		List<File> wholeCase = scheduler.getSchedulerCaseFiles(dir, lee.getID(), "101", "");
		assertEquals(List.of("T-501/plan.ova", "T-502/session.ovs"), names(wholeCase));
		// The image files of a plan are not written into the folder.
		assertFalse(new File(dir, "T-502/overlay.ovj.jpg").exists());
		assertFalse(new File(dir, "T-502/report.ovr.jpg").exists());
	}
}
