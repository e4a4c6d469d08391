/*
 * Checks getBuildNumber of two classes with the same simple name, one here and one in the master
 * subpackage. The first gives the same value with or without the flag, while false drops the
 * second's leading dotted part.
 */
package com.pellarix.buildidentification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BuildIdentificationTest {

	@Test
	void buildNumberWithAndWithoutBranch() {
		assertEquals("5", BuildIdentificationSchedulerBelrotix.getBuildNumber());
		assertEquals("5", BuildIdentificationSchedulerBelrotix.getBuildNumber(false));
		assertEquals("222222222.111111111", com.pellarix.buildidentification.master.BuildIdentificationSchedulerBelrotix.getBuildNumber());
		assertEquals("111111111", com.pellarix.buildidentification.master.BuildIdentificationSchedulerBelrotix.getBuildNumber(false));
	}
}
