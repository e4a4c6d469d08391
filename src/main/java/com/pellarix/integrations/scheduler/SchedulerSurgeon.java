/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

/**
 * A surgeon known to a scheduler, shown to the user by name.
 */
public abstract class SchedulerSurgeon {
	private String mName;

	/**
	 * @param name The name the surgeon is shown and looked up by.
	 */
	protected SchedulerSurgeon(String name) {
		// The name is fixed at construction. listSurgeons keys surgeons by it and getNamedSurgeon
		// looks surgeons up by it.
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Get the scheduler's id of the surgeon.
	 * 
	 * @return the id as text
	 */
	public abstract String getID();
}
