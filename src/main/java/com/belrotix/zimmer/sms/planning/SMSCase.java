/*
 * Mutable holder for one case, filled through its setters; every field stays null until its setter
 * runs. Only the case id, surgery date and associated template ids have getters, so the account,
 * surgeon, patient and body side can be set here but not read back through this class.
 */
package com.belrotix.zimmer.sms.planning;

import java.util.Date;
import java.util.List;

/**
 * A case (surgery) in SMS Planning: its account, surgeon, patient and the templates associated
 * with it.
 */
public class SMSCase {

	private Long smsCaseId;

	private Date surgeryDate;

	private Long accountId;

	private String accountName;

	private String accountNumber;

	private Long smsSurgeonId;

	private String surgeonFirstName;

	private String surgeonLastName;

	private String patientFirstName;

	private String patientLastName;

	private String patientId;

	private BodySide bodySide;

	/**
	 * The setter keeps the caller's list itself rather than a copy, so later changes to that list
	 * show through getAssociatedSMSTemplateIds.
	 */
	private List<Long> associatedSMSTemplateIds;

	public Long getSmsCaseId() {
		return smsCaseId;
	}

	public void setSmsCaseId(Long smsCaseId) {
		this.smsCaseId = smsCaseId;
	}

	public Date getSurgeryDate() {
		return surgeryDate;
	}

	public void setSurgeryDate(Date surgeryDate) {
		this.surgeryDate = surgeryDate;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setSmsSurgeonId(Long smsSurgeonId) {
		this.smsSurgeonId = smsSurgeonId;
	}

	public void setSurgeonFirstName(String surgeonFirstName) {
		this.surgeonFirstName = surgeonFirstName;
	}

	public void setSurgeonLastName(String surgeonLastName) {
		this.surgeonLastName = surgeonLastName;
	}

	public void setPatientFirstName(String patientFirstName) {
		this.patientFirstName = patientFirstName;
	}

	public void setPatientLastName(String patientLastName) {
		this.patientLastName = patientLastName;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public void setBodySide(BodySide bodySide) {
		this.bodySide = bodySide;
	}

	public List<Long> getAssociatedSMSTemplateIds() {
		return associatedSMSTemplateIds;
	}

	public void setAssociatedSMSTemplateIds(List<Long> associatedSMSTemplateIds) {
		this.associatedSMSTemplateIds = associatedSMSTemplateIds;
	}
}
