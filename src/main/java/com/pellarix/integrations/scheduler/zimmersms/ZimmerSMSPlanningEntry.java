package com.pellarix.integrations.scheduler.zimmersms;

import com.pellarix.integrations.scheduler.Scheduler;
import com.pellarix.integrations.scheduler.SchedulerBodySide;
import com.pellarix.integrations.scheduler.SchedulerCase;
import com.pellarix.integrations.scheduler.SchedulerException;
import com.pellarix.integrations.scheduler.SchedulerPart;
import com.pellarix.integrations.scheduler.SchedulerPlanningEntry;
import com.belrotix.zimmer.sms.planning.BodySide;
import com.belrotix.zimmer.sms.planning.SMSAssociateTemplateToCaseException;
import com.belrotix.zimmer.sms.planning.SMSDownloadFileException;
import com.belrotix.zimmer.sms.planning.SMSException;
import com.belrotix.zimmer.sms.planning.SMSFile;
import com.belrotix.zimmer.sms.planning.SMSGetTemplateException;
import com.belrotix.zimmer.sms.planning.SMSListTemplatesException;
import com.belrotix.zimmer.sms.planning.SMSPlanningSession;
import com.belrotix.zimmer.sms.planning.SMSSaveTemplateException;
import com.belrotix.zimmer.sms.planning.SMSSurgeon;
import com.belrotix.zimmer.sms.planning.SMSTemplate;
import com.belrotix.zimmer.sms.planning.SMSTemplateSuggestedItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Adapter for a SMS Planning Entry (Template)
 * 
 */
public class ZimmerSMSPlanningEntry 
	extends SchedulerPlanningEntry {
	private SMSPlanningSession mSession;
	private SMSTemplate mEntry;

	/**
	 * Create a new Template object.
	 * 
	 * @param session the SMS planning security session.
	 * @param id The id of the template (adapter provided).
	 * @param description The description of the template (adapter provided).
	 * @param surgeon a <code>ZimmerSMSSurgeon</code> value
	 */
	public ZimmerSMSPlanningEntry(SMSPlanningSession session, 
			String id, String description, ZimmerSMSSurgeon surgeon) {
		mSession = session;
		mEntry = new SMSTemplate();
		mEntry.setTemplateId(id);
		mEntry.setDescription(description);
		// The surgeon must already hold an SMS surgeon, or this line throws NullPointerException.
		mEntry.setSmsSurgeonId(surgeon.getSMSSurgeon().getSmsSurgeonId());
	}
	
	/**
	 * Create a ZimmerSMSPlanningEntry from an existing SMSTemplate object.
	 * @param session the SMS planning security session
	 * @param entry a <code>SMSTemplate</code> value
	 */
	public ZimmerSMSPlanningEntry(SMSPlanningSession session, SMSTemplate entry) {
		mSession = session;
		mEntry = entry;
	}
	
	/**
	 * Get an existing SMS planning entry.
	 * 
	 * @param session the SMS planning security session
	 * @param planningID the id of the planning entry.
	 * @return a <code>SchedulerPlanningEntry</code> value
	 * @exception SchedulerException if an error occurs
	 */
	public static SchedulerPlanningEntry getPlanningRecord(SMSPlanningSession session,
			String planningID) 
		throws SchedulerException {
		ZimmerSMSPlanningEntry plan = null;
		
		try {
			// A planningID that is not a decimal long throws NumberFormatException, which is not
			// wrapped in SchedulerException.
			SMSTemplate template = session.getTemplate(Long.parseLong(planningID));
			plan = new ZimmerSMSPlanningEntry(session, template);
		} catch (SMSGetTemplateException ex) {
			throw new SchedulerException("Could not find planning record 1", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Could not find planning record 2", ex);
		}
		
		return plan;
	}
	
	/**
	 * Get a list of planning records taken from the SMS system.
	 * 
	 * @param session the SMS planning security session
	 * @param schedulerSurgeon a <code>ZimmerSMSSurgeon</code> value
	 * @return a <code>SortedMap</code> value
	 * @exception SchedulerException if an error occurs
	 */
	public static SortedMap<String, SchedulerPlanningEntry> getPlanningRecordList(
			SMSPlanningSession session, ZimmerSMSSurgeon schedulerSurgeon) throws SchedulerException {
		SortedMap<String, SchedulerPlanningEntry> planningEntries = new TreeMap<String, SchedulerPlanningEntry>();
		
		try {
			SMSSurgeon smsSurgeon = schedulerSurgeon.getSMSSurgeon();
			// The empty string is passed as the second filter to listTemplates.
			SMSTemplate[] smsPlanningRecords = session.listTemplates(smsSurgeon.getSmsSurgeonId(), "");
			for(int i=0; i < smsPlanningRecords.length; i++) {
				ZimmerSMSPlanningEntry record = new ZimmerSMSPlanningEntry(session, smsPlanningRecords[i]);
				// Keyed by template id as a string, so ordering is lexicographic: "10" sorts
				// before "9". A duplicate id keeps the last template.
				planningEntries.put(smsPlanningRecords[i].getTemplateId(), record);
			}
		} catch (SMSListTemplatesException ex) {
			throw new SchedulerException("Could not get planning list 1", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Could not get planning list 2", ex);
		}
	
		return planningEntries;
	}
	
	/**
	 * Save the planning entry on the SMS server.
	 * 
	 * {@inheritDoc}
	 */
	public void savePlanningEntry(SchedulerCase sCase) throws SchedulerException {
		// A null sCase passes the cast and saves the template without linking it to a case. Any
		// non-null case that is not a ZimmerSMSCase throws ClassCastException.
		ZimmerSMSCase zCase = (ZimmerSMSCase) sCase;
	
		try {
			// The id returned by the server, not mEntry's own id, is what gets associated with the
			// case.
			Long templateId = mSession.saveTemplate(mEntry);
			
			// If the template is attached to a case, then associate it with the case.
			if (zCase != null) {
				mSession.associateTemplateToCase(templateId, zCase.getSMSCase().getSmsCaseId());
			}
		} catch (SMSSaveTemplateException ex) {
			throw new SchedulerException("Failed to save planning entry 1", ex);
		} catch (SMSAssociateTemplateToCaseException ex) {
			throw new SchedulerException("Failed to associate template to case", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Failed to save planning entry 2", ex);
		}
	}

	/**
	 * Get the underlying SMS planning entry object.
	 * 
	 * @return a <code>SMSTemplate</code> value
	 */
	public SMSTemplate getSMSTemplate() {
		return mEntry;
	}
	
	/**
	 * Get the ID of the template.
	 * 
	 * {@inheritDoc}
	 */
	public String getID() {
		return mEntry.getTemplateId();
	}

	/**
	 * Get the Name of the template.
	 * 
	 * {@inheritDoc}
	 */
	public String getName() {
		return mEntry.getDescription();
	}

	/**
	 * Add a list of parts to the template.  All previous parts
	 * are removed from the template.
	 * 
	 * {@inheritDoc}
	 */
	public void addParts(Map parts) {
		// Builds a fresh list, so setSuggestedItems replaces any earlier parts rather than adding
		// to them. An empty map clears all parts.
		ArrayList<SMSTemplateSuggestedItem> partList = new ArrayList<SMSTemplateSuggestedItem>();
		
		Iterator i = parts.values().iterator();
		while(i.hasNext()) {
			// Only the map values are used. Every value must be a SchedulerPart, or a
			// ClassCastException is thrown.
			SchedulerPart part = (SchedulerPart) i.next();
			SMSTemplateSuggestedItem item = new SMSTemplateSuggestedItem();
			item.setZimmerItemNumber(part.getPartNumber());
			item.setDescription(part.getDescription());
			item.setQuantity(new Integer(part.getQuantity()));
			
			partList.add(item);
		}
		
		mEntry.setSuggestedItems(partList);
	}

	/**
	 * Add patient information to the template.
	 * 
	 * {@inheritDoc}
	 */
	public void addPatientDetails(String familyName, String givenName,
			String middleName, String title, String suffix, String patientID) {
		// The middle name, title and suffix are accepted but not stored on the template.
		mEntry.setPatientFirstName(givenName);
		mEntry.setPatientLastName(familyName);
		mEntry.setPatientId(patientID);
	}

	/**
	 * Add the bodyside of the entry.
	 * 
	 * {@inheritDoc}
	 */
	public void addBodySide(SchedulerBodySide bodySide) {
		// Compared by identity, so only the exact SchedulerBodySide constants match.
		if (bodySide == SchedulerBodySide.LEFT_SIDE) {
			mEntry.setBodySide(BodySide.LEFT);
		} else if (bodySide == SchedulerBodySide.RIGHT_SIDE) {
			mEntry.setBodySide(BodySide.RIGHT);
		} else if (bodySide == SchedulerBodySide.BILATERAL) {
			mEntry.setBodySide(BodySide.BILATERAL);
		} 
		// Any other side leaves the template unchanged.
	}

	/**
	 * Add a note to the entry.
	 * 
	 * {@inheritDoc}
	 */
	public void addNote(String note) {
		mEntry.setNote(note);
	}
	
	/**
	 * Files are written into XRayFolder/<templateId>. Templated and report images are skipped. The
	 * first failure stops the download, but files already written stay on disk.
	 */
	@Override
	public List<File> getFiles(File XRayFolder) 
		throws SchedulerException {
		List<File> fileList = new ArrayList<File>();
		List<SMSFile> templateFiles = mEntry.getFiles();
		
		Iterator it = templateFiles.iterator();
		
		File folder = new File(XRayFolder, mEntry.getTemplateId());
		// The return value is ignored. If the folder cannot be created, the FileOutputStream below
		// fails with FileNotFoundException.
		folder.mkdir();
		while (it.hasNext()) {
			FileOutputStream stream = null;
			File file = null;
					
			try {
				SMSFile smsFile = (SMSFile)it.next();
				
				// Templated and report images are not downloaded.
				String description = smsFile.getDescription();
				// A null description throws NullPointerException here.
				if (!description.equals(Scheduler.TEMPLATED_IMAGE_FILE) &&
						!description.equals(Scheduler.REPORT_IMAGE_FILE)) {
					// The name and extension come from the server. Example: name "scan" with
					// extension "dcm" becomes "scan.dcm".
					file = new File(folder, smsFile.getName() + "." + smsFile.getExtension());
					// Rejects names such as "../x" whose canonical path falls outside the template
					// folder.
					if (!isWithinFolder(folder, file)) {
						throw new SchedulerException("Invalid SMS file name");
					}
					// The false flag truncates any existing file with the same name instead of
					// appending to it.
					stream = new FileOutputStream(file, false);
					mSession.downloadFile(smsFile, stream);
					fileList.add(file);
				}
			} catch (FileNotFoundException ex) {
				throw new SchedulerException("SMS File not found", ex);
			} catch (SMSDownloadFileException ex) {
				throw new SchedulerException("Failed to download file 1", ex);
			} catch (SMSException ex) {
				throw new SchedulerException("Failed to download file 2", ex);
			} catch (IOException ex) {
				throw new SchedulerException("Failed to download file 3", ex);
			} finally {
				// Always closes the stream, even when the download throws. Close errors are
				// ignored so they cannot hide the original exception.
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException ex) {}
			}
		}
		
		return fileList;
	}

	private static boolean isWithinFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A separator is appended before the prefix test. Without it, "/a/b" would accept
		// "/a/bc/file".
		return filePath.startsWith(folderPath.endsWith(File.separator)
				? folderPath : folderPath + File.separator);
	}
}
