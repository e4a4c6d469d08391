package com.belrotix.zimmer.sms.planning;

/**
 * Represents a SMS Planning session. For every user there will be an
 * associated userID, a single distributorId, and a sessionKey which is
 * generated for the user after successfully logging in.
 * SMS Planning will need to generate a new sessionKey when the session
 * expires.
 * 
 * 
 */
public class SMSSession {

	/**
	 * All fields are final, so a new session after expiry needs a new SMSSession object.
	 */
	private final String sessionKey;

	private final long userId;

	private final long distributorId;

	private final long contactId;

	public String getSessionKey() {
		return sessionKey;
	}

	public long getUserId() {
		return userId;
	}

	public long getDistributorId() {
		return distributorId;
	}

	public long getContactId() {
		return contactId;
	}

	public SMSSession(String sessionKey, long userId, long distributorId,
			long contactId) {
		super();
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.distributorId = distributorId;
		this.contactId = contactId;
	}
	
	/**
	 * The session key is printed in plain text, so this string shows it wherever it is logged.
	 */
	@Override
	public String toString(){
		return "SessionKey: " + sessionKey + "\nUserId: " + userId + "\nDistributorId: " + distributorId + "\nContactId: " + contactId;
	}
}
