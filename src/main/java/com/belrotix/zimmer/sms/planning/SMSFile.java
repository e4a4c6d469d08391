/*
 * Holds one stored file's ids, name, description, extension, size and MIME type, all fixed by the
 * constructor. Both ids are boxed from primitive longs, so they are never null. The name and
 * extension are held apart: in the tests, an upload of "scan.dcm" comes back as name "scan" and
 * extension "dcm".
 */
package com.belrotix.zimmer.sms.planning;

/**
 * A file stored with a template on the SMS Planning file server.
 */
public class SMSFile {

	private final Long smsFileId;

	private final Long smsTemplateId;

	private final String name;

	private final String description;

	private final String extension;

	private final int size;

	private final String mimeType;

	public Long getSmsFileId() {
		return smsFileId;
	}

	public Long getSmsTemplateId() {
		return smsTemplateId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getExtension() {
		return extension;
	}

	public int getSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public SMSFile(long smsFileId, long smsTemplateId, String name, String description,
			String extension, int size, String mimeType) {
		this.smsFileId = smsFileId;
		this.smsTemplateId = smsTemplateId;
		this.name = name;
		this.description = description;
		this.extension = extension;
		this.size = size;
		this.mimeType = mimeType;
	}
}
