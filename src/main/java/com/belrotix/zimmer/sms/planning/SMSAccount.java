/*
 * Holds one account's id, name and account number, all fixed by the constructor; the id is boxed
 * from a primitive long, so it is never null.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * An account (hospital or practice) that cases are planned for.
 */
public class SMSAccount {

	private final Long smsAccountId;

	private final String name;

	private final String accountNumber;

	public Long getSmsAccountId() {
		return smsAccountId;
	}

	public String getName() {
		return name;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public SMSAccount(long smsAccountId, String name, String accountNumber) {
		this.smsAccountId = smsAccountId;
		this.name = name;
		this.accountNumber = accountNumber;
	}
}
