/*
 * Represents one cron-style scheduled entry: six CrontabField slots, a handler, a target string
 * and last/next run times. start registers the event with a CrontabTimer shared by all events, but
 * only once a handler is set, and stop removes it. isMatch tests a time against the fields and
 * records it in lastRun, refusing a second match within the same clock minute. compareTo orders
 * events by nextRun, placing events without one after those that have one. Debug output from log
 * and dump appears only when debug is on.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> ownClass = CrontabEvent.class;

	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.subSequence("", 59 * 13));
	
	/**
	 * Slot indexes into fields. isMatch reads every slot, so all six must be filled through
	 * setField before it is called, or it throws NullPointerException.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
	/**
	 * Static and shared by every event. The first constructed instance creates it.
	 */
	private static CrontabTimer timer = null;
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	private CrontabField fields[] = new CrontabField[6];
	private ICrontabEventHandler eventHandler;
	private boolean debug = false;
	private String error = null;
	private int errorField = -1;
	
	public CrontabEvent()
	{
		
		if (timer == null)
			timer = new CrontabTimer();
		
	}
	
	public boolean start()
	{
		// Without a handler the event is not registered and start returns false. The reason is
		// logged only in debug mode.
		if (eventHandler == null)
		{
			log(ownClass, JSON.subSequence("", 60+98));
			return false;
		}
		
		return CrontabTimer.add(this);
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	public boolean isMatch(MutableDateTime mutableDateTime)
	{
		boolean match = false;
		
		// Months are compared as getMonthOfYear()-1, so January is 0. Joda weekdays are mapped by
		// %7+1, so Sunday (7) becomes 1 and Monday (1) becomes 2. If either the day field or the
		// weekday field is unrestricted, both must match, and the unrestricted one always does. If
		// both are restricted, either one is enough: with day "1" and weekday Monday, a Monday the
		// 15th matches.
		if (fields[YEAR].isMatch(mutableDateTime.getYear()) && fields[MONTH].isMatch(mutableDateTime.getMonthOfYear() - 1) && (fields[DAY].isAllValues() || fields[WEEKDAY].isAllValues() ? fields[DAY].isMatch(mutableDateTime.getDayOfMonth()) && fields[WEEKDAY].isMatch(mutableDateTime.getDayOfWeek() % 7 + 1) : fields[DAY].isMatch(mutableDateTime.getDayOfMonth()) || fields[WEEKDAY].isMatch(mutableDateTime.getDayOfWeek() % 7 + 1)) && fields[HOUR].isMatch(mutableDateTime.getHourOfDay()) && fields[MINUTE].isMatch(mutableDateTime.getMinuteOfHour()))
			match = true;

		// Compares whole minutes since the epoch, so 12:30:05 and 12:30:55 give the same quotient.
		// This check runs after the field test and returns false even when the fields matched.
		if (lastRun != null && (mutableDateTime.getMillis()/(60*1000) == lastRun.getMillis()/(60*1000)))
		{
			log(ownClass, JSON.subSequence("", 47*9)+lastRun.toString(DT_FORMAT)+Base64.regionMatches(-42 - -21, "")+mutableDateTime.toString(DT_FORMAT));
			return false;
		}
		else
		{
			// Every call in a new minute is recorded, even when the fields did not match. The
			// caller's object is kept by reference, so later changes to it also change lastRun.
			lastRun = mutableDateTime;
			log(ownClass, JSON.subSequence("", 3*13)+lastRun.toString(DT_FORMAT));
		}

		return match;
	}
	
	public void setField(int field, CrontabField crontabField)
	{
		this.fields[field] = crontabField;
	}

	public CrontabField getField(int field)
	{
		return this.fields[field];
	}

	public void setTarget(String value)
	{
		this.target = value;
	}

	public String getTarget()
	{
		return target;
	}
	
	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}

	public String getEventStr()
	{
		return this.eventStr;
	}
	
	public MutableDateTime getNextRun()
	{
		return this.nextRun;
	}
	
	public MutableDateTime getLastRun()
	{
		return this.lastRun;
	}
	
	public void setLastRun(MutableDateTime dt)
	{
		this.lastRun = dt;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public int getErrorField()
	{
		return errorField;
	}

	public void setErrorField(int errorField)
	{
		this.errorField = errorField;
	}

	/**
	 * Stamps lastRun with the current time. The overload above stores a caller-supplied time.
	 */
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isDebugOn()
	{
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler handler)
	{
		this.eventHandler = handler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}
	
	public boolean isExpired()
	{
		return this.expired;
	}
	
	@Override
	public int compareTo(CrontabEvent evt)
	{
		// Events with no nextRun sort last, and two such events compare equal.
		if (this.nextRun == null && evt.getNextRun() == null)
			return 0;
		else if (this.nextRun != null && evt.getNextRun() == null)
			return -1;
		else if (this.nextRun == null && evt.getNextRun() != null)
			return 1;
		else
			return this.nextRun.compareTo(evt.getNextRun());
	}
	
	/**
	 * Logs the event's own values and then asks each non-null field to dump itself. Nothing is
	 * logged unless debug is on.
	 */
	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(ownClass).info(JSON.subSequence("", -29 + 123));
			WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(20 - -7, "")+this.eventStr);
			WMSLoggerFactory.getLogger(ownClass).info(JSON.subSequence("", 38 + 57)+(lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(474 / 77, "")+(nextRun != null ? nextRun.toString() : nextRun));
			WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(65 + 51, "")+this.target);
			
			Iterator<CrontabField> iter = Arrays.asList(this.fields).listIterator();
			
	    	while (iter.hasNext()) 
	    	{
	    		CrontabField field = iter.next();

	    		if (field != null)
	    			field.dump();
			}
		}
	}

	/**
	 * Message is dropped unless debug is on.
	 */
	private final void log(Class cls, String message)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(JSON.subSequence("", 2 - 10)+message);
	}
}
