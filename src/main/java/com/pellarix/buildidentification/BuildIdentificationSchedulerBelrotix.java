package com.pellarix.buildidentification;

/**
 *  This class contains the variables that identify the Haiku build.  It also
 *  provides a method for requesting the build number.
 */
public class BuildIdentificationSchedulerBelrotix
{

	// Build number.
	private static String BUILD_NUMBER               = "5";
	
	// Branch Number.  A value of "0" means no branch.
	private static String BRANCH_NUMBER              = "0";

	// Build Type.  This is a descriptive name of the build type.
	private static String BUILD_TYPE                 = "";
	
	// Build date.  This is the date of the build.
	private static String BUILD_DATE                 = "2010/04/29 17:44";

	/** 
	 * Get the build number, prefixed by the branch number and a "." when a
	 * branch number is set.
	 * @return the build number
	 */
	public static String getBuildNumber()
	{
		return getBuildNumber(true);
	}

	/**
	 * Returns BUILD_NUMBER alone when useBranchNumber is false or BRANCH_NUMBER is "0"; otherwise
	 * branch, a dot, then build. With the values here both calls give "5", because the branch is
	 * "0".
	 */
	public static String getBuildNumber(boolean useBranchNumber)
	{
		String fullBuild = BUILD_NUMBER;

		// Add in branch numbers only if the branch number is available
		// and the caller requested the branch.
		if (useBranchNumber && !BRANCH_NUMBER.equals("0"))
		{
			// The char '.' is appended to a String, so it concatenates as text rather than adding
			// as a number.
			fullBuild = BRANCH_NUMBER + '.' + BUILD_NUMBER;
		}

		return fullBuild;
	}
	
	/**
	 * May return an empty string, because BUILD_TYPE is set to "" here.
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
