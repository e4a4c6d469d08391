/*
 * Holds one surgeon's id and the five parts of the name, all fixed by the constructor. The id is
 * boxed from a primitive long, so it is never null. The name parts are stored as given, so any of
 * them may be null.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * A surgeon known to SMS Planning, with the parts of the surgeon's name.
 */
public class SMSSurgeon {

	private final Long smsSurgeonId;

	private final String firstName;

	private final String middleName;

	private final String lastName;

	private final String salutation;

	private final String suffix;

	public Long getSmsSurgeonId() {
		return smsSurgeonId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getSalutation() {
		return salutation;
	}

	public String getSuffix() {
		return suffix;
	}

	public SMSSurgeon(long smsSurgeonId, String firstName, String middleName,
			String lastName, String salutation, String suffix) {
		this.smsSurgeonId = smsSurgeonId;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.salutation = salutation;
		this.suffix = suffix;
	}
}
