/*
 * Mutable holder for one template, read and written through its getters and setters; every field
 * starts null. The session tests show saveTemplate writing the server's id into smsTemplateId, and
 * the case link set by associateTemplateToCase and cleared by disassociateTemplateFromCase. When
 * the server's JSON leaves out optional keys, SerializationHelper.parseSMSTemplate fills in
 * defaults. The case date and case procedure have setters but no getters.
 */
package com.belrotix.zimmer.sms.planning;

import java.util.Date;
import java.util.List;

/**
 * A template (planning entry) in SMS Planning: the plan a surgeon makes for a patient, with its
 * suggested parts and files.  It has no smsTemplateId until it is saved.
 */
public class SMSTemplate {

	private Long smsTemplateId;

	/**
	 * The caller's own id string, such as "D-1" in the tests; parsing gives "" when the JSON has
	 * no such key.
	 */
	private String templateId;

	/**
	 * Null while the template is linked to no case. In the tests, associating the template with
	 * case 103 makes this 103, and disassociating it brings back null.
	 */
	private Long smsCaseId;

	/**
	 * Parsing sets PLANNING when the JSON has no status.
	 */
	private TemplateStatus status;

	private String description;

	private Long smsSurgeonId;

	private String surgeonFirstName;

	private String surgeonLastName;

	private String patientFirstName;

	private String patientLastName;

	private String patientId;

	/**
	 * Parsing sets BodySide.UNKNOWN when the JSON has no body side.
	 */
	private BodySide bodySide;

	private String note;

	private Date smsCaseDate;

	private String smsCaseProcedure;

	/**
	 * Both list setters keep the caller's list itself rather than a copy.
	 */
	private List<SMSTemplateSuggestedItem> suggestedItems;

	private List<SMSFile> files;

	public Long getSmsTemplateId() {
		return smsTemplateId;
	}

	public void setSmsTemplateId(Long smsTemplateId) {
		this.smsTemplateId = smsTemplateId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public Long getSmsCaseId() {
		return smsCaseId;
	}

	public void setSmsCaseId(Long smsCaseId) {
		this.smsCaseId = smsCaseId;
	}

	public TemplateStatus getStatus() {
		return status;
	}

	public void setStatus(TemplateStatus status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getSmsSurgeonId() {
		return smsSurgeonId;
	}

	public void setSmsSurgeonId(Long smsSurgeonId) {
		this.smsSurgeonId = smsSurgeonId;
	}

	public String getSurgeonFirstName() {
		return surgeonFirstName;
	}

	public void setSurgeonFirstName(String surgeonFirstName) {
		this.surgeonFirstName = surgeonFirstName;
	}

	public String getSurgeonLastName() {
		return surgeonLastName;
	}

	public void setSurgeonLastName(String surgeonLastName) {
		this.surgeonLastName = surgeonLastName;
	}

	public String getPatientFirstName() {
		return patientFirstName;
	}

	public void setPatientFirstName(String patientFirstName) {
		this.patientFirstName = patientFirstName;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public void setPatientLastName(String patientLastName) {
		this.patientLastName = patientLastName;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public BodySide getBodySide() {
		return bodySide;
	}

	public void setBodySide(BodySide bodySide) {
		this.bodySide = bodySide;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSmsCaseDate(Date smsCaseDate) {
		this.smsCaseDate = smsCaseDate;
	}

	public void setSmsCaseProcedure(String smsCaseProcedure) {
		this.smsCaseProcedure = smsCaseProcedure;
	}

	public List<SMSTemplateSuggestedItem> getSuggestedItems() {
		return suggestedItems;
	}

	public void setSuggestedItems(List<SMSTemplateSuggestedItem> suggestedItems) {
		this.suggestedItems = suggestedItems;
	}

	public List<SMSFile> getFiles() {
		return files;
	}

	public void setFiles(List<SMSFile> files) {
		this.files = files;
	}
}
