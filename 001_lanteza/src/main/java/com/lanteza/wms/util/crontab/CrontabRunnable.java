/*
 * Runs one scheduler tick: it checks every event in the list against a single timestamp, calls the
 * handler of each matching event, then passes CrontabTimer the delay to the start of the next
 * minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{

	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	
	protected List<CrontabEvent> list;
	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		boolean debug = false;

		MutableDateTime mdt = MutableDateTime.now();
		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("",79+5)+mdt.toString(CrontabEvent.DT_FORMAT));

		// Each handler's exception is caught and logged so one failing event does not stop the
		// rest; debug ends up holding the flag of the last event in the list.
		for(CrontabEvent event : this.list)
		{
			debug=event.isDebugOn();
			if(event.isMatch(mdt))
			{
				ICrontabEventHandler eventHandler = event.getEventHandler();
				try
				{
					if(eventHandler!=null)
						eventHandler.onCronEvent(event);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
				}
			}
		}
		
		// The delay is measured after the handlers ran: at 10:15:42.300 the floor is 10:15:00.000,
		// plus one minute is 10:16:00.000, so the wait is 17700 ms.
		mdt = MutableDateTime.now();
		long start = mdt.getMillis();
		mdt.minuteOfDay().roundFloor();
		mdt.addMinutes(1);		
		long time = mdt.getMillis()-start;
		// A negative delay is logged as a warning and replaced by 1 ms.
		if(time<0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(17*5,""));
			time = 1;	
		}
		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(53*57,"")+time+JSON.subSequence("",85+26));
		CrontabTimer.reschedule(time);
	}

}
