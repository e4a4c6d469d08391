/*
 * Maps body sides to fixed integer ids and back; parse turns any id outside 0–3 into UNKNOWN.
 */
package com.belrotix.zimmer.sms.planning;

public enum BodySide
{
	LEFT(0),
	RIGHT(1),
	BILATERAL(2),
	UNKNOWN(3);

	private final int id;

	public int getId()
	{
		return id;
	}

	BodySide(int id)
	{
		this.id = id;
	}

	public static BodySide parse(int id)
	{
		switch (id)
		{
			case 0:
				return LEFT;

			case 1:
				return RIGHT;

			case 2:
				return BILATERAL;

			case 3:
				return UNKNOWN;
		}

		return UNKNOWN;
	}
}
