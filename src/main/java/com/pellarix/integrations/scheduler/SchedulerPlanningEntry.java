/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A planning entry (template) on a scheduler: the plan of one surgery, with its parts, patient and
 * files.
 */
public abstract class SchedulerPlanningEntry {

	/**
	 * Save the entry on the scheduler server and link it to a case.
	 * 
	 * @param sCase the case to link the entry to, or null for none
	 * @exception SchedulerException if the entry cannot be saved or linked
	 */
	public abstract void savePlanningEntry(SchedulerCase sCase) throws SchedulerException;

	/**
	 * Get the id of the entry.
	 * 
	 * @return the id
	 */
	public abstract String getID();

	/**
	 * Get the name of the entry.
	 * 
	 * @return the name
	 */
	public abstract String getName();

	/**
	 * Set the parts of the entry.
	 * 
	 * @param parts the parts, keyed by part number
	 */
	public abstract void addParts(Map<String, SchedulerPart> parts);

	/**
	 * Set the patient of the entry.
	 * 
	 * @param familyName the patient's family name
	 * @param givenName the patient's given name
	 * @param middleName the patient's middle name
	 * @param title the patient's title
	 * @param suffix the patient's name suffix
	 * @param patientID the patient's id
	 */
	public abstract void addPatientDetails(String familyName, String givenName,
			String middleName, String title, String suffix, String patientID);

	/**
	 * Set the body side of the entry.
	 * 
	 * @param bodySide the body side
	 */
	public abstract void addBodySide(SchedulerBodySide bodySide);

	/**
	 * Set the note of the entry.
	 * 
	 * @param note the note
	 */
	public abstract void addNote(String note);

	/**
	 * Download the files of the entry into a folder.
	 * 
	 * @param folder the folder to download into
	 * @return the files written
	 * @exception SchedulerException if a file cannot be downloaded
	 */
	public abstract List<File> getFiles(File folder) throws SchedulerException;
}
