package com.pellarix.integrations.scheduler.zimmersms;

import com.pellarix.integrations.scheduler.Scheduler;
import com.pellarix.integrations.scheduler.SchedulerCase;
import com.pellarix.integrations.scheduler.SchedulerException;
import com.pellarix.integrations.scheduler.SchedulerPlanningEntry;
import com.pellarix.integrations.scheduler.SchedulerSurgeon;
import com.belrotix.zimmer.sms.planning.SMSException;
import com.belrotix.zimmer.sms.planning.SMSLoginException;
import com.belrotix.zimmer.sms.planning.SMSLogoutException;
import com.belrotix.zimmer.sms.planning.SMSPlanningSession;
import com.belrotix.zimmer.sms.planning.SMSUploadFileException;
import com.belrotix.zimmer.sms.planning.StandardSMSPlanningSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is the wrapper class around the Zimmer SMS scheduler.  This class converts the
 * SMS classes into Haiku scheduler classes so that moving between schedulers is simplified.
 * The error cases returned from here are Haiku error cases.
 * 
 */
public class ZimmerSMSScheduler 
	implements Scheduler {
	/**
	 * Sent as the third argument of every login on this scheduler.
	 */
	private static final String SCHEDULER_PARTNER_KEY = "PARTNER_KEY_PLACEHOLDER";
	private SMSPlanningSession mSession;
	
	/**
	 * Acts as a cache, filled by listSurgeons. An empty server result leaves it empty, so every
	 * lookup refetches the list.
	 */
	private SortedMap<String, SchedulerSurgeon> mSurgeonList = new TreeMap<String, SchedulerSurgeon>();
	
	/**
	 * Construct a Zimmer SMS scheduler and create its planning session.
	 */
	public ZimmerSMSScheduler() {
		mSession = new StandardSMSPlanningSession();
	}
	
	/**
	 * Attempt to login to the scheduler server with the provided credentials.
	 * 
	 * {@inheritDoc}
	 */
	public void doLogin(String userName, String password) 
		throws SchedulerException {
		try {
			mSession.login(userName, password, SCHEDULER_PARTNER_KEY);
		} catch (SMSLoginException ex) {
			throw new SchedulerException("Login Failed 1", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Login Failed 2", ex);
		}
	}
	
	/**
	 * Close the session to the scheduler server.
	 * 
	 * {@inheritDoc}
	 */
	public void doLogoff() {
		try {
			mSession.logout();
		} catch (SMSLogoutException ex) {
			// We consume all exceptions during logout
		} catch (SMSException ex) {
			// We consume all exceptions during logout
		}
	}
	
	/**
	 * Create a new planning entry (template) for the SMS scheduler system.
	 * 
	 * {@inheritDoc}
	 */
	public SchedulerPlanningEntry createPlanningEntry(String id, String description, 
			SchedulerSurgeon surgeon)
		throws SchedulerException {
		return new ZimmerSMSPlanningEntry(mSession,
				id, description, (ZimmerSMSSurgeon) surgeon);
	}
	
	/**
	 * Loads the files in the folder into the template on the scheduler server.  The files
	 * are uploaded as one of the following types:
	 * <ol>
	 * <li>Image - DICOM or JPEG files, only when images are included</li>
	 * <li>Templated Image - OVJ files</li>
	 * <li>Save - OVS files</li>
	 * <li>Commit - OVA files</li>
	 * <li>Report Image - OVR files</li>
	 * </ol>
	 * Templated and report images are renamed with a ".jpg" suffix for the upload and
	 * deleted afterwards.
	 * 
	 * {@inheritDoc}
	 */
	public void uploadPlannerFiles(SchedulerPlanningEntry entry, File folder,
			boolean includeImages) 
		throws SchedulerException {
		// With assertions off, a non-directory is silently ignored by the check below.
		assert folder.isDirectory();
		
		if (folder.isDirectory()) {
			// listFiles returns null if the folder cannot be read, which would throw
			// NullPointerException at files.length.
			File files[] = folder.listFiles();
			for(int i=0; i < files.length; i++) {
				try {
					if (fileToUpload(files[i], includeImages)) {
						String fileType = getFileType(files[i]);
						
						// An OVJ or OVR file is uploaded under its name plus ".jpg", e.g. "a.ovj"
						// becomes "a.ovj.jpg". The file is then deleted, so the local OVJ or OVR
						// file is gone after upload.
						if (isTemplatedJpg(files[i]) || isReportJpg(files[i])) {
							String newName = files[i].getAbsolutePath() + ".jpg"; 
							File jpgFile = new File(newName);
							// The renameTo result is ignored. If the rename fails, the upload of
							// the new name fails with "File Upload Failed 3".
							files[i].renameTo(jpgFile);
							uploadFile(entry, jpgFile, fileType);
							// Runs only when the upload succeeds. A failed upload leaves the
							// renamed file behind.
							jpgFile.delete();
						} else {
							uploadFile(entry, files[i], fileType);
						}
					}
				} catch (SchedulerException ex) {
					// Throw the exception back with a higher level exception.
					throw new SchedulerException("Folder Upload Failed", ex);
				}
			}
		}
	}
	
	/**
	 * Determine if the file under consideration should be uploaded to the scheduler
	 * server.  The only files that should be uploaded are OVA, OVS, OVJ, OVR, and
	 * DICOM or JPEG images if the caller instructed the method to upload images.
	 * 
	 * @param file The file to consider uploading.
	 * @param includeImages Whether image files should also be uploaded.
	 * @return true if the file should be uploaded, false if not.
	 */
	private boolean fileToUpload(File file, boolean includeImages) {
		boolean upload = false;
		
		// Only OVA, OVS, OVJ and OVR files are always uploaded. DICOM and JPEG images are uploaded
		// only when includeImages is set, and the extension match ignores case.
		if (isTemplatedJpg(file) || (includeImages && isImage(file)) ||
				isCommit(file) || isSave(file) || isReportJpg(file)) {
			upload = true;
		}
		
		return upload;
	}
	
	private void uploadFile(SchedulerPlanningEntry entry, 
			File file, String fileType) throws SchedulerException {
		try {
			FileInputStream stream = new FileInputStream(file);
			
			try {
				// Convert the generic scheduler entry to a SMS scheduler entry.
				ZimmerSMSPlanningEntry smsEntry = (ZimmerSMSPlanningEntry) entry;
				
				// file.length() is taken when the call is made. It must match the bytes the stream
				// delivers.
				mSession.uploadFile(smsEntry.getSMSTemplate(), file.getName(), 
						fileType, stream, file.length()); 
			} catch (SMSUploadFileException ex) {
				throw new SchedulerException("File Upload Failed 1", ex);
			} catch (SMSException ex) {
				throw new SchedulerException("File Upload Failed 2", ex);
			} finally {
				try {
					stream.close();
				} catch (Exception ex) {
					// Anything during close should not cause an issue.
				}
			}
		} catch (FileNotFoundException ex) {
			throw new SchedulerException("File Upload Failed 3", ex);
		}
	}
	
	private String getFileType(File file) {
		String type = Scheduler.IMAGE_FILE;
		
		// The checks are ordered, but the extensions are distinct, so each file matches at most
		// one. Anything else, such as dcm or jpg, stays IMAGE_FILE.
		if (isCommit(file))
			type = Scheduler.COMMIT_FILE;
		else if (isSave(file))
			type = Scheduler.SAVE_FILE;
		else if (isTemplatedJpg(file))
			type = Scheduler.TEMPLATED_IMAGE_FILE;
		else if (isReportJpg(file)) {
			type = Scheduler.REPORT_IMAGE_FILE;
		}
		// All other files default to IMAGE_FILE type

		return type;
	}
	
	/**
	 * Get a list of planning entries for the surgeon.
	 * 
	 * {@inheritDoc}
	 */
	public Map<String, SchedulerPlanningEntry> listPlannerRecords(SchedulerSurgeon surgeon) 
		throws SchedulerException {
		assert surgeon != null;
		
		return ZimmerSMSPlanningEntry.getPlanningRecordList(mSession, 
				(ZimmerSMSSurgeon) surgeon);
	}

	/**
	 * Get a list of surgeons registered with the SMS server for this session.
	 * 
	 * {@inheritDoc}
	 */
	public Map<String, SchedulerSurgeon> listSurgeons() 
		throws SchedulerException {
		// Replaces the cached list on every call, so callers always get a fresh server listing.
		mSurgeonList = ZimmerSMSSurgeon.getSurgeonList(mSession);
		
		return mSurgeonList;
	}

	/**
	 * Return a surgeon given his surgeon name (not SMS ID).  This is not efficient the first time it is
	 * called since it must retrieve the entire surgeon list.  If the list was loaded by a previous call,
	 * then the search is in memory.
	 * 
	 * {@inheritDoc}
	 */
	public SchedulerSurgeon getNamedSurgeon(String surgeonName) 
		throws SchedulerException {
		assert surgeonName != null;
		
		if (mSurgeonList.isEmpty()) {
			listSurgeons();
		}
		
		// Returns null, rather than throwing, when no surgeon has that name.
		return mSurgeonList.get(surgeonName);
	}

	/**
	 * Return a surgeon based on his ID by searching the surgeon list, which is loaded
	 * first if it is empty.
	 * 
	 * {@inheritDoc}
	 */
	public SchedulerSurgeon getSurgeonFromID(String surgeonID) 
		throws SchedulerException {
		assert surgeonID != null;
		
		SchedulerSurgeon surgeonWithID = null;
		
		if (mSurgeonList.isEmpty()) {
			listSurgeons();
		}
		
		// This is a linear scan by ID, because the cache is keyed by surgeon name.
		Iterator it = mSurgeonList.values().iterator();
		while (it.hasNext()) {
			SchedulerSurgeon surgeon = (SchedulerSurgeon) it.next();
			
			if (surgeon.getID().equals(surgeonID)) {
				surgeonWithID = surgeon;
				break;
			}
		}
		
		if (surgeonWithID == null) {
			throw new SchedulerException("Surgeon not found");
		}
		
		return surgeonWithID;
	}

	/**
	 * Get a list of cases for the surgeon.  This method communicates with the server
	 * to retrieve the case information.
	 * 
	 * {@inheritDoc}
	 */
	public Map<Long, SchedulerCase> listCases(SchedulerSurgeon surgeon) 
		throws SchedulerException {
		return ZimmerSMSCase.getCaseList(mSession, (ZimmerSMSSurgeon) surgeon);
	}
	
	/**
	 * Download the files from the specified planning or case object into
	 * the folder given.  If a planId is provided, then the files associated 
	 * with that object are downloaded.  If the planId is null or empty, then
	 * the files of all planning records associated with the case are downloaded. 
	 * 
	 * {@inheritDoc}
	 */
	public List<File> getSchedulerCaseFiles(File folder, String surgeonId,
			String caseID, String planId) 
		throws SchedulerException {
		List<File> files = new ArrayList<File>();
		
		// A null or empty planId means all planning records of the case are downloaded.
		if (planId != null && planId.length() > 0) {
			SchedulerPlanningEntry plan = ZimmerSMSPlanningEntry.getPlanningRecord(mSession, planId);
			files = plan.getFiles(folder);
		} else {
			SchedulerSurgeon surgeon = getSurgeonFromID(surgeonId);
			SchedulerCase caseToUse = ZimmerSMSCase.getCase(mSession, (ZimmerSMSSurgeon)surgeon, caseID);
		
			List<SchedulerPlanningEntry> plannerRecords = caseToUse.getPlanningRecords();
			
			Iterator it = plannerRecords.iterator();
			while (it.hasNext()) {
				SchedulerPlanningEntry entry = (SchedulerPlanningEntry) it.next();
				files.addAll(entry.getFiles(folder));
			}
		}
		
		return files;
	}
	
	private boolean isCommit(File file) {
		return getFileExtension(file).equalsIgnoreCase("OVA");
	}
	
	private boolean isSave(File file) {
		return getFileExtension(file).equalsIgnoreCase("OVS");
	}
	
	private boolean isTemplatedJpg(File file) {
		return getFileExtension(file).equalsIgnoreCase("OVJ");				   							
	}
	
	private boolean isReportJpg(File file) {
		return getFileExtension(file).equalsIgnoreCase("OVR");				   							
	}
	
	private boolean isImage(File file) {
		String extension = getFileExtension(file);
		return extension.equalsIgnoreCase("dcm") ||
		       extension.equalsIgnoreCase("dicm") ||
		       extension.equalsIgnoreCase("jpg") ||
		       extension.equalsIgnoreCase("jpeg");
	}
	
	private String getFileExtension(File file) {
		String ext = "";
		
		String name = file.getName();
		// Takes the text after the last dot. "x.tar.gz" gives "gz"; a name without a dot gives "",
		// which matches no type.
		int dotIndex = name.lastIndexOf(".");
		if (dotIndex > -1) {
			ext = name.substring(dotIndex + 1);
		}
		return ext;
	}
}
