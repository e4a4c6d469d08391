/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

/**
 * A part the host program plans with, handed to a planning entry.
 */
public class SchedulerPart {
	private String mPartNumber;
	private String mDescription;
	private int mQuantity;

	/**
	 * The fields are set only here and have no setters, so a part never changes. The quantity is a
	 * primitive int and cannot be null.
	 */
	public SchedulerPart(String partNumber, String description, int quantity) {
		mPartNumber = partNumber;
		mDescription = description;
		mQuantity = quantity;
	}

	public String getPartNumber() {
		return mPartNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getQuantity() {
		return mQuantity;
	}
}
