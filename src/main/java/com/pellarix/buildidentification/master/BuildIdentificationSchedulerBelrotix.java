package com.pellarix.buildidentification.master;

/**
 *  This class contains the variables that identify the Haiku build.  It also
 *  provides a method for requesting the build number.  The values below are
 *  placeholders.
 */
public class BuildIdentificationSchedulerBelrotix
{
	// Build number.
	private static String BUILD_NUMBER               = "111111111";
	
	// Branch Number.  A value of "0" means no branch.
	private static String BRANCH_NUMBER              = "222222222";

	// Build Type.  This is a descriptive name of the build type.
	private static String BUILD_TYPE                 = "BuildTypeString";
	
	// Build date.  This is the date of the build.
	private static String BUILD_DATE                 = "BuildDateString";

	/* 
	 * Get the build number, prefixed by the branch number and a "." when a
	 * branch number is set.
	 */
	public static String getBuildNumber()
	{
		return getBuildNumber(true);
	}

	/**
	 * With the values here a call with true gives "222222222.111111111", and a call with false
	 * gives "111111111".
	 */
	public static String getBuildNumber(boolean useBranchNumber)
	{
		String fullBuild = BUILD_NUMBER;

		// Add in branch numbers only if the branch number is available
		// and the caller requested the branch.
		if (useBranchNumber && !BRANCH_NUMBER.equals("0"))
		{
			fullBuild = BRANCH_NUMBER + '.' + BUILD_NUMBER;
		}

		return fullBuild;
	}
	
	/**
	 * Returns the literal field value unchanged, as the build date getter does.
	 */
	public static String getBuildType()
	{
		return BUILD_TYPE;
	}
	
	public static String getBuildDate()
	{
		return BUILD_DATE;
	}
}
