/*
 * Part of the host program's scheduler API, written from what the Zimmer SMS scheduler uses; the
 * host program ships its own.
 */
package com.pellarix.integrations.scheduler;

/**
 * The body side a planning entry is for.
 */
public enum SchedulerBodySide {
	/**
	 * Set on a planning entry with addBodySide; an entry holds one value.
	 */
	LEFT_SIDE,
	RIGHT_SIDE,
	BILATERAL
}
