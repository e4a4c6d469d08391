/*
 * EXAMPLE of the host program's part, which is not in this project: it creates the Zimmer SMS
 * scheduler and drives it through the Scheduler interface. The scheduler's server is set with the
 * system properties sms.server.url and sms.file.server.url (see README: the stand-in in stubs/).
 */
package com.pellarix.integrations.scheduler.example;

import com.pellarix.buildidentification.BuildIdentificationSchedulerBelrotix;
import com.pellarix.integrations.scheduler.Scheduler;
import com.pellarix.integrations.scheduler.SchedulerBodySide;
import com.pellarix.integrations.scheduler.SchedulerCase;
import com.pellarix.integrations.scheduler.SchedulerException;
import com.pellarix.integrations.scheduler.SchedulerPart;
import com.pellarix.integrations.scheduler.SchedulerPlanningEntry;
import com.pellarix.integrations.scheduler.SchedulerSurgeon;
import com.pellarix.integrations.scheduler.zimmersms.ZimmerSMSScheduler;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class SchedulerExample {

	/**
	 * Arguments: user name, password, surgeon name, planner folder to upload, folder to download
	 * into.
	 */
	public static void main(String[] args) {
		// Exits with status 2 before anything contacts the server when the argument count is
		// wrong.
		if (args.length != 5) {
			System.out.println("Arguments: user password surgeon-name planner-folder download-folder");
			System.exit(2);
		}
		// Prints the build identification before login, so it appears even when the login fails.
		System.out.println("Build " + BuildIdentificationSchedulerBelrotix.getBuildNumber() + " "
				+ BuildIdentificationSchedulerBelrotix.getBuildType() + " "
				+ BuildIdentificationSchedulerBelrotix.getBuildDate());

		Scheduler scheduler = new ZimmerSMSScheduler();
		try {
			// Every later call needs this login. A SchedulerException from any call in this block
			// ends up in the catch below.
			scheduler.doLogin(args[0], args[1]);

			// listSurgeons returns the surgeons keyed by name; only the values are printed.
			for (SchedulerSurgeon surgeon : scheduler.listSurgeons().values()) {
				System.out.println("Surgeon " + surgeon.getName() + " (id " + surgeon.getID() + ")");
			}
			SchedulerSurgeon surgeon = scheduler.getNamedSurgeon(args[2]);
			if (surgeon == null) {
				System.out.println("No surgeon is named '" + args[2] + "'.");
				// Logs off before exiting, because System.exit never reaches the doLogoff at the
				// end of the try block.
				scheduler.doLogoff();
				System.exit(1);
			}

			Map<Long, SchedulerCase> cases = scheduler.listCases(surgeon);
			for (SchedulerCase schedulerCase : cases.values()) {
				StringBuilder plans = new StringBuilder();
				for (SchedulerPlanningEntry plan : schedulerCase.getPlanningRecords()) {
					plans.append(" [").append(plan.getName()).append("]");
				}
				System.out.println("Case " + schedulerCase.getID() + " on " + schedulerCase.getSurgeryDate() + ":" + plans);
			}
			// Takes the first case in the map's iteration order. It is null when the surgeon has
			// no cases; then the entry is saved without a case and the download step is skipped.
			SchedulerCase firstCase = cases.isEmpty() ? null : cases.values().iterator().next();

			File plannerFolder = new File(args[3]);
			// The folder's last path element is both the entry id and part of its description; for
			// example, a folder "/tmp/plan7" gives the id "plan7".
			SchedulerPlanningEntry entry = scheduler.createPlanningEntry(plannerFolder.getName(),
					"Plan of " + surgeon.getName() + " from " + plannerFolder.getName(), surgeon);
			// Keys must equal the part numbers, as addParts expects; a TreeMap keeps them in
			// part-number order.
			Map<String, SchedulerPart> parts = new TreeMap<String, SchedulerPart>();
			parts.put("00-7711-040-00", new SchedulerPart("00-7711-040-00", "Hip stem size 4", 1));
			parts.put("00-6200-052-22", new SchedulerPart("00-6200-052-22", "Acetabular shell 52 mm", 1));
			entry.addParts(parts);
			entry.addPatientDetails("Doe", "John", "Q", "Mr.", "Jr.", "P-1001");
			entry.addBodySide(SchedulerBodySide.LEFT_SIDE);
			entry.addNote("Planned with the example host.");
			// Saving must come before uploadPlannerFiles, which adds files to a saved entry; all
			// the details are set before the save so it carries them.
			entry.savePlanningEntry(firstCase);
			System.out.println("Saved plan " + entry.getID() + " to case " + (firstCase == null ? "none" : firstCase.getID()));

			// Passing true uploads the image files as well.
			scheduler.uploadPlannerFiles(entry, plannerFolder, true);
			System.out.println("Uploaded " + plannerFolder);

			for (SchedulerPlanningEntry plan : scheduler.listPlannerRecords(surgeon).values()) {
				System.out.println("Plan " + plan.getID() + ": " + plan.getName());
			}

			if (firstCase != null) {
				File downloadFolder = new File(args[4]);
				downloadFolder.mkdirs();
				// A null planId downloads the files of every planning entry of the case. mkdirs
				// above leaves an existing folder unchanged.
				for (File file : scheduler.getSchedulerCaseFiles(downloadFolder, surgeon.getID(), firstCase.getID(), null)) {
					System.out.println("Downloaded " + file.getPath());
				}
			}
			scheduler.doLogoff();
		} catch (SchedulerException ex) {
			// Prints the message, then the cause's text when a cause is present.
			System.out.println(ex.getMessage() + (ex.getCause() == null ? "" : ": " + ex.getCause()));
			System.exit(1);
		}
	}
}
