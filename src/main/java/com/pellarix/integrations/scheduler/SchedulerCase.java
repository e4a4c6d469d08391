/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

import java.util.List;

/**
 * A case (surgery) held by a scheduler, with the planning entries linked to it.
 */
public abstract class SchedulerCase {

	/**
	 * Get the scheduler's id of the case.
	 * 
	 * @return the id as text
	 */
	public abstract String getID();

	/**
	 * Get the planning entries linked to this case.
	 * 
	 * @return the planning entries
	 * @exception SchedulerException if the entries cannot be fetched
	 */
	public abstract List<SchedulerPlanningEntry> getPlanningRecords() throws SchedulerException;

	/**
	 * Get the date of the surgery.
	 * 
	 * @return the date as text
	 */
	public abstract String getSurgeryDate();
}
