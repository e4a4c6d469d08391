/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

/**
 * The error a scheduler reports to the host program; the cause carries the scheduler's own
 * failure.
 */
@SuppressWarnings("serial")
public class SchedulerException extends Exception {

	public SchedulerException(String message) {
		super(message);
	}

	/**
	 * The example host prints getCause() after the message, so pass the scheduler's own failure
	 * here.
	 */
	public SchedulerException(String message, Throwable cause) {
		super(message, cause);
	}
}
