/*
 * Holds one suggested part: its item number, description, quantity and note. The no-argument
 * constructor leaves every field null, to be filled by the setters. The four-argument constructor
 * boxes the int quantity. The note has no setter, so only that constructor can set it.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * A part suggested by a template: the item number, its description and how many are needed.
 */
public class SMSTemplateSuggestedItem {

	private String zimmerItemNumber;

	private String description;

	/**
	 * An Integer rather than an int, so it stays null when the item is built empty and setQuantity
	 * is never called.
	 */
	private Integer quantity;

	private String note;

	public String getZimmerItemNumber() {
		return zimmerItemNumber;
	}

	public void setZimmerItemNumber(String zimmerItemNumber) {
		this.zimmerItemNumber = zimmerItemNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Leaves every field null; the three setters fill them in, and the note can't be set this way.
	 */
	public SMSTemplateSuggestedItem() {
	}

	public SMSTemplateSuggestedItem(String zimmerItemNumber, String description, int quantity,
			String note) {
		this.zimmerItemNumber = zimmerItemNumber;
		this.description = description;
		this.quantity = quantity;
		this.note = note;
	}
}
