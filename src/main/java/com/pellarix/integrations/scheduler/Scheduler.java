/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The host program's view of a scheduler: the server that holds surgeons, cases and the planning
 * entries made for them.
 */
public interface Scheduler {
	/**
	 * Descriptions of the kinds of planner file, sent with an uploaded file and read back from it.
	 */
	String IMAGE_FILE = "Image";
	/**
	 * An uploaded file keeps the description text it was sent with, e.g. "Image". If a constant is
	 * renamed, files uploaded under the old text no longer match it.
	 */
	String TEMPLATED_IMAGE_FILE = "Templated Image";
	String SAVE_FILE = "Save";
	String COMMIT_FILE = "Commit";
	String REPORT_IMAGE_FILE = "Report Image";

	/**
	 * Log in to the scheduler server.
	 * 
	 * @param userName the user's name
	 * @param password the user's password
	 * @exception SchedulerException if the login fails
	 */
	void doLogin(String userName, String password) throws SchedulerException;

	/**
	 * Log off the scheduler server.  Failures are not reported.
	 */
	void doLogoff();

	/**
	 * Create a planning entry for a surgeon.  It is held locally until it is saved.
	 * 
	 * @param id the host's id of the entry
	 * @param description the description of the entry
	 * @param surgeon the surgeon the entry is for
	 * @return the new planning entry
	 * @exception SchedulerException if the entry cannot be created
	 */
	SchedulerPlanningEntry createPlanningEntry(String id, String description,
			SchedulerSurgeon surgeon) throws SchedulerException;

	/**
	 * Upload the planner files of a folder to a saved planning entry.
	 * 
	 * @param entry the planning entry to add the files to
	 * @param folder the folder holding the planner files
	 * @param includeImages whether image files are uploaded too
	 * @exception SchedulerException if a file cannot be uploaded
	 */
	void uploadPlannerFiles(SchedulerPlanningEntry entry, File folder,
			boolean includeImages) throws SchedulerException;

	/**
	 * Get the planning entries of a surgeon.
	 * 
	 * @param surgeon the surgeon
	 * @return the planning entries, keyed by their id
	 * @exception SchedulerException if the entries cannot be listed
	 */
	Map<String, SchedulerPlanningEntry> listPlannerRecords(SchedulerSurgeon surgeon)
		throws SchedulerException;

	/**
	 * Get the surgeons the user can reach.
	 * 
	 * @return the surgeons, keyed by their name
	 * @exception SchedulerException if the surgeons cannot be listed
	 */
	Map<String, SchedulerSurgeon> listSurgeons() throws SchedulerException;

	/**
	 * Get a surgeon by name.
	 * 
	 * @param surgeonName the surgeon's name
	 * @return the surgeon, or null if no surgeon has that name
	 * @exception SchedulerException if the surgeons cannot be listed
	 */
	SchedulerSurgeon getNamedSurgeon(String surgeonName) throws SchedulerException;

	/**
	 * Get a surgeon by id.
	 * 
	 * @param surgeonID the surgeon's id
	 * @return the surgeon
	 * @exception SchedulerException if no surgeon has that id
	 */
	SchedulerSurgeon getSurgeonFromID(String surgeonID) throws SchedulerException;

	/**
	 * Get the cases of a surgeon.
	 * 
	 * @param surgeon the surgeon
	 * @return the cases, keyed by their id
	 * @exception SchedulerException if the cases cannot be listed
	 */
	Map<Long, SchedulerCase> listCases(SchedulerSurgeon surgeon) throws SchedulerException;

	/**
	 * Download the files of a planning entry, or of all planning entries of a case, into a
	 * folder.
	 * 
	 * @param folder the folder to download into
	 * @param surgeonId the id of the case's surgeon
	 * @param caseID the id of the case
	 * @param planId the id of the planning entry, or null or empty for all entries of the case
	 * @return the files written
	 * @exception SchedulerException if a file cannot be downloaded
	 */
	List<File> getSchedulerCaseFiles(File folder, String surgeonId, String caseID,
			String planId) throws SchedulerException;
}
