/*
 * Wraps an SMS surgeon as a scheduler surgeon: its name joins the record's salutation, first,
 * middle and last names and suffix, and getID returns the SMS surgeon id as a string.
 * getSurgeonList fetches surgeons from a planning session, wraps each one, and returns them keyed
 * and sorted by that name. SMS failures are turned into SchedulerException.
 */
package com.pellarix.integrations.scheduler.zimmersms;

import com.pellarix.integrations.scheduler.SchedulerException;
import com.pellarix.integrations.scheduler.SchedulerSurgeon;
import com.belrotix.zimmer.sms.planning.SMSException;
import com.belrotix.zimmer.sms.planning.SMSListSurgeonsException;
import com.belrotix.zimmer.sms.planning.SMSPlanningSession;
import com.belrotix.zimmer.sms.planning.SMSSurgeon;

import java.util.SortedMap;
import java.util.TreeMap;

public class ZimmerSMSSurgeon extends SchedulerSurgeon {
    private SMSSurgeon mSMSSurgeon;

    public ZimmerSMSSurgeon(SMSSurgeon surgeon) {
        super(constructName(surgeon));

        mSMSSurgeon = surgeon;
    }

    public SMSSurgeon getSMSSurgeon() {
        return mSMSSurgeon;
    }

    public static SortedMap<String, SchedulerSurgeon> getSurgeonList(SMSPlanningSession session)
                                                    throws SchedulerException {
        SortedMap<String, SchedulerSurgeon> surgeonList = new TreeMap<String, SchedulerSurgeon>();

        try
        {
            SMSSurgeon[] smsSurgeonList = session.listSurgeons("");

            for ( int i = 0; i < smsSurgeonList.length; i++ )
            {
                ZimmerSMSSurgeon surgeon = new ZimmerSMSSurgeon( smsSurgeonList[i] );
                // Keys are display names, so two surgeons with identical names collide, and the
                // later one replaces the earlier one in the map.
                surgeonList.put( surgeon.getName(), surgeon );
            }

            return surgeonList;
        }
        catch ( SMSListSurgeonsException ex )
        {
            throw new SchedulerException("Cannot_List_Surgeons 1", ex);
        }
        catch ( SMSException ex )
        {
            throw new SchedulerException("Cannot_List_Surgeons 2", ex );
        }
    }

    private static String constructName(SMSSurgeon surgeon)
    {
        assert( surgeon != null );

        String name = "";

        name = appendNameString(name, surgeon.getSalutation());
        name = appendNameString( name, surgeon.getFirstName() );
        name = appendNameString(name, surgeon.getMiddleName());
        name = appendNameString( name, surgeon.getLastName() );
        name = appendNameString(name, surgeon.getSuffix());

        return name;
    }

    /**
     * Skips null or empty parts and puts one space only between non-empty ones, e.g. "Dr", "Ann",
     * null, "Lee", "" becomes "Dr Ann Lee".
     */
    private static String appendNameString( String fullName, String namePart )
    {
        if ( namePart != null && namePart.length() > 0 )
        {
            if ( fullName.length() > 0 )
            {
                fullName += " ";
            }

            fullName += namePart;
        }

        return fullName;
    }

    @Override
    public String getID()
    {
        return mSMSSurgeon.getSmsSurgeonId().toString();
    }
}
