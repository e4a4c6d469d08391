package com.pellarix.integrations.scheduler.zimmersms;

import com.pellarix.integrations.scheduler.SchedulerCase;
import com.pellarix.integrations.scheduler.SchedulerException;
import com.belrotix.zimmer.sms.planning.SMSCase;
import com.belrotix.zimmer.sms.planning.SMSException;
import com.belrotix.zimmer.sms.planning.SMSGetTemplateException;
import com.belrotix.zimmer.sms.planning.SMSListCasesException;
import com.belrotix.zimmer.sms.planning.SMSPlanningSession;
import com.belrotix.zimmer.sms.planning.SMSSurgeon;
import com.belrotix.zimmer.sms.planning.SMSTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class that represents a case in the SMS scheduler application.
 *
 */
public class ZimmerSMSCase extends SchedulerCase {
	private SMSPlanningSession mSession;
	SMSCase mSMSCase;


	/**
	 * Create a ZimmerSMSCase object from an existing SMS case.
	 * @param session The SMS session object
	 * @param smsCase The SMS case object
	 */
	public ZimmerSMSCase(SMSPlanningSession session, SMSCase smsCase) {
		mSession = session;
		mSMSCase = smsCase;
	}
	
	/**
	 * Get a list of cases for a surgeon.
	 * 
	 * @param session an <code>SMSPlanningSession</code> value
	 * @param surgeon a <code>ZimmerSMSSurgeon</code> value
	 * @return a <code>SortedMap</code> value
	 * @exception SchedulerException if an error occurs
	 */
	public static SortedMap<Long, SchedulerCase> getCaseList(SMSPlanningSession session,
			ZimmerSMSSurgeon surgeon) throws SchedulerException {
		SortedMap<Long, SchedulerCase> caseList = new TreeMap<Long, SchedulerCase>();
		
		try {
			SMSSurgeon smsSurgeon = surgeon.getSMSSurgeon();
			// The null arguments leave those list filters unset, so only the surgeon id narrows
			// the result.
			SMSCase[] smsCaseList = session.listCases(null, smsSurgeon.getSmsSurgeonId(), null, null);
			for(int i=0; i < smsCaseList.length; i++) {
				ZimmerSMSCase scheduledCase = new ZimmerSMSCase(session, smsCaseList[i]);
				// Keyed by SMS case id, so the TreeMap iterates cases in ascending id order. A
				// repeated id keeps only the last case listed.
				caseList.put(scheduledCase.getSMSCase().getSmsCaseId(), scheduledCase);
			}
		} catch (SMSListCasesException ex) {
			throw new SchedulerException("Cannot List Cases 1", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Cannot List Cases 2", ex);
		}
		
		return caseList;
	}
	
	/**
	 * Get a particular case from the server.
	 * 
	 * @param session an <code>SMSPlanningSession</code> value
	 * @param surgeon a <code>ZimmerSMSSurgeon</code> value
	 * @param caseID a <code>String</code> value
	 * @return a <code>SchedulerCase</code> value
	 * @exception SchedulerException if an error occurs
	 */
	public static SchedulerCase getCase(SMSPlanningSession session,
			ZimmerSMSSurgeon surgeon, String caseID) throws SchedulerException {
		SchedulerCase theCase = null;
		
		try {
			SMSSurgeon smsSurgeon = surgeon.getSMSSurgeon();
			// Fetches every case for the surgeon and scans them here, so each lookup costs a full
			// listing from the server.
			SMSCase[] smsCaseList = session.listCases(null, smsSurgeon.getSmsSurgeonId(), null, null);
			for(int i=0; i < smsCaseList.length; i++) {
				ZimmerSMSCase scheduledCase = new ZimmerSMSCase(session, smsCaseList[i]);
				// Compares the decimal string form of the case id. A caseID with leading zeros or
				// spaces will not match.
				if (scheduledCase.getID().equals(caseID)) {
					theCase = scheduledCase;
					break;
				}
			}
		} catch (SMSListCasesException ex) {
			throw new SchedulerException("Cannot Get Case 1", ex);
		} catch (SMSException ex) {
			throw new SchedulerException("Cannot Get Case 2", ex);
		}
		
		// A missing case is reported as an exception, never as a null return.
		if (theCase == null) {
			throw new SchedulerException("No Case Found");
		}
		
		return theCase;
	}
	
	/**
	 * Get the underlying SMS case object.
	 * 
	 * @return a <code>SMSCase</code> value
	 */
	public SMSCase getSMSCase() {
		return mSMSCase;
	}
	
	public String getID() {
		return mSMSCase.getSmsCaseId().toString();
	}

	/**
	 * Get the planning records within this case.
	 * {@inheritDoc}
	 */
	@Override
	public List getPlanningRecords() 
		throws SchedulerException {
		List planningRecords = new ArrayList();
		// Each associated template id triggers a separate getTemplate call. The first failure
		// aborts the whole list, and no partial result is returned.
		List templateIds = mSMSCase.getAssociatedSMSTemplateIds();
		
		Iterator it = templateIds.iterator();
		while (it.hasNext()) {
			try {
				SMSTemplate template = mSession.getTemplate((Long) it.next());
				planningRecords.add(new ZimmerSMSPlanningEntry(mSession, template));
			} catch (SMSGetTemplateException ex) {
				throw new SchedulerException("Cannot Get Planning Records 1", ex);
			} catch (SMSException ex) {
				throw new SchedulerException("Cannot Get Planning Records 2", ex);
			}
		}
		
		return planningRecords;
	}


	/**
	 * Get the surgery date of this case.
	 */
	public String getSurgeryDate() {
		// Throws NullPointerException if the case has no surgery date.
		return mSMSCase.getSurgeryDate().toString();
	}

}
