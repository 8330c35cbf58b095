package com.drarivex.shared.ui.utils;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

// ------------------------------------------------------------------------------

/**
 * Helpers for formatting relative and absolute dates and time offsets.
 */

public class DateUtils
{
	//-----------------------------
	private static final int MILLIS_PER_SECOND = 1000;
	private static final int MILLIS_PER_MINUTE = 60000;
	private static final int MILLIS_PER_HOUR = 3600000;
	private static final int MILLIS_PER_DAY = 86400000;
	private static final int DAYS_PER_WEEK = 7;
	/**
	 * 7 × 86,400,000 = 604,800,000 ms, which still fits in an int.
	 */
	public static final int MILLIS_PER_WEEK = MILLIS_PER_DAY * DAYS_PER_WEEK;

	/**
	 * Format a date as seconds, minutes or hours ago if relatively recent,
	 * otherwise as an absolute date.
	 */
	public static String formatRelativeDate(Date date)
    {
        return formatRelativeDate(date, false);
    }
    /**
     * Format a date as seconds, minutes or hours ago if relatively recent,
     * otherwise as an absolute date.
     */
    public static String formatRelativeDate(Date date, boolean appendago)
    {
        DateTime pub_date = new DateTime(date, DateTimeZone.UTC);
        DateTime now = new DateTime(DateTimeZone.UTC);
        Period time_since_pub = new Period(pub_date, now, PeriodType.time());
        AppContextProvider.getContext();

        String string;

        // IllegalArgumentException covers a bad format string from the config, in either
        // String.format or SimpleDateFormat. The exception message then becomes the returned text.
        try
        {
            int hours = time_since_pub.getHours();
            // Total minutes, for example 1 h 5 min gives 65.
            int minutes = (hours * 60) + time_since_pub.getMinutes();
            if(time_since_pub.getHours() < 24 && minutes > 0)
            {
                if (minutes < 60)
                    // Was minutes ago
                    string = String.format(StringsConfig.getInstance().getJson().stringMinutesAgo, String.valueOf(minutes));
                else // gt 60 mins
                    // Was hours ago
                    string = String.format(StringsConfig.getInstance().getJson().stringHoursAgo, String.valueOf(hours));
            }
            else
            {
                if (minutes <= 0) // was seconds
                {
                    int seconds = (time_since_pub.getSeconds());
                    string = String.format(StringsConfig.getInstance().getJson().stringSecondsAgo, String.valueOf(seconds));
                }
                else
                {
                    // was longer
                    String format = StringsConfig.getInstance().getJson().formatAbsoluteDateLong;
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    string = sdf.format(date);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            //---------
            // Report the handled exception
            AppAnalytics.getInstance().onHandledException(e);
            //---------
            string = e.getMessage();
        }

        return string;
    }

	/*
	 * Format a date with the short format if it is today, otherwise with the long format
	 */
	public static String formatAbsoluteDateTime(Date date)
    {
		// Calendar uses the device's default time zone, so "today" follows the local calendar. The
		// year check stops the same day number in a different year from matching.
		String result = null;
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		StringsConfigJson strJson = StringsConfig.getInstance().getJson();
        
		String format;
		
		if(cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
			cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
		{
			format = strJson.formatAboluteDateShort;
		}
		else
		{

			format = strJson.formatAbsoluteDateLong;
		}
		
        SimpleDateFormat sdf = 	new SimpleDateFormat(format);
        result = sdf.format(date);
		
		return result;
	}
	
	/**
	 * Return a nicely formatted relative time of the event from the
	 * given creationTime to the currentTime.  If currentTime is before
	 * creationTime, the creationTime will be ignored and 1 second will
	 * be assumed.
	 *
	 * @param creationTime
	 * @param currentTime
	 * @return
	 */
	public static String getTwitterTimeOffset(long creationTime, long currentTime)
	{
		long offset = (currentTime - creationTime);
		
		// If the event lies in the future, assume one second.
		if(offset < 0)
		{
			offset = 1 * MILLIS_PER_SECOND;
		}

        AppContextProvider.getContext();
    	
		String string;
		
		if(offset < MILLIS_PER_MINUTE)
		{
			// The argument is a long, so the configured string needs a placeholder that accepts
			// one, such as %d.
			string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationSeconds, offset / MILLIS_PER_SECOND);
		}
		else
		if(offset < MILLIS_PER_HOUR)
		{
			string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationMinutes, offset / MILLIS_PER_MINUTE);
		}
        else
		if(offset < MILLIS_PER_DAY)
		{
			string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationHours, offset / MILLIS_PER_HOUR);
		}
		else
		{
            // Past a day, shows the creation date in UTC using the Joda pattern from
            // shortDateFormat.
            DateTime date = new DateTime(creationTime, DateTimeZone.UTC);
            string = date.toString(StringsConfig.getInstance().getJson().shortDateFormat);

        }
		 
		return string;
    }


	/**
	 * Return a nicely formatted relative time of the event from the 
	 * given creationTime to the currentTime.
	 * 
	 */
    public static String getRelativeTimeOffset(long creationTime, long currentTime)
    {
    	long offset = currentTime - creationTime;
    	
    	// Time running backwards -- force positive offset.
    	if(offset < 0)
    	{
    		offset = -(offset);
     	}
    	
    	// If time is less than a second, force 1s
    	if(offset < MILLIS_PER_SECOND)
    	{
    		offset = 1 * MILLIS_PER_SECOND;
    	}

        AppContextProvider.getContext();
         
    	String string;
    	
    	if(offset < MILLIS_PER_MINUTE)
    	{
    		string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationSeconds, offset / MILLIS_PER_SECOND);
    	}
    	else
    	if(offset < MILLIS_PER_HOUR)
    	{
    		string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationMinutes, offset / MILLIS_PER_MINUTE);
    	}
        else
    	if(offset < MILLIS_PER_DAY)
    	{
    		string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationHours, offset / MILLIS_PER_HOUR);
    	}
    	else
    	{
    		string = String.format(StringsConfig.getInstance().getJson().stringAbbreviationDays, offset / MILLIS_PER_DAY);
    	}
    	
    	return string;
    }
}
