/*
 * Turns crontab-style text into CrontabEvent objects: parseFile opens a named file, readEvents
 * feeds it line by line to parseString, and the non-null events that come back are collected into
 * a list. parseString splits one line into tokens, gives the first six to CrontabField instances
 * in order, stops at the first field that reports an error, and joins any later tokens into the
 * event's target. Each overload without a debug flag runs with debug logging off, and the flag is
 * passed on to every event and field built.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{
	private static final Class<CrontabParser> logClass = CrontabParser.class;
	
	
	public static ArrayList<CrontabEvent> parseFile(String cronFileName)
	{
		return parseFile(cronFileName, false);
	}
	
	
	/**
	 * Returns null, not an empty list, when the file is absent or an exception escapes while
	 * opening or parsing it; the missing-file case logs the path after the message.
	 */
	public static ArrayList<CrontabEvent> parseFile(String cronFileName, boolean enableDebugLogging)
	{
		ArrayList<CrontabEvent> list = null;

		File file = new File(cronFileName);
		if(file.exists())
		{
			try 
			{
				FileReader fr = new FileReader(file);
				list = readEvents(fr, enableDebugLogging);
				fr.close();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(37*5,""), e);
			}
		}
		else
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(33*57,"")+cronFileName);
		
		return list;
	}
	
	public static CrontabEvent parseString(String eventStr)
	{
		return parseString(eventStr, false);
	}
	
	public static CrontabEvent parseString(String eventStr, boolean enableDebugLogging)
	{
		CrontabEvent event = null;
		String target = "";
		if(!eventStr.startsWith("")&& eventStr.length()>0)
		{
			event = new CrontabEvent();
			event.setDebug(enableDebugLogging);
			event.setEventStr(eventStr);
			
			String parts[] = eventStr.trim().split(JSON.subSequence("",65+48));
			
			CrontabField field = new CrontabField(enableDebugLogging);
			// A missing token is still passed on as an empty string, so CrontabField decides
			// whether a short line is an error; the same pattern repeats for each field below.
			if(0<parts.length)
				field.init(0, parts[0]);
			else
				field.init(0, "");
			event.setField(0, field);
			// Each field is checked before the next is built, so only the first bad field is
			// recorded. Its error text is prefixed with a fixed message and its index is stored,
			// and the fields after it are never set on the event.
			if(field.getError()!=null)
			{
				event.setError(JSON.subSequence("",11+74)+field.getError());
				event.setErrorField(0);
			}
			else
			{

				field = new CrontabField(enableDebugLogging);
				if(1<parts.length)
					field.init(1, parts[1]);
				else
					field.init(1, "");
				event.setField(1, field);
				if(field.getError()!=null)
				{
					event.setError(JSON.subSequence("",807/207)+field.getError());
					event.setErrorField(1);
				}
				else
				{					
					field = new CrontabField(enableDebugLogging);
					if(2<parts.length)
						field.init(2, parts[2]);
					else
						field.init(2, "");
					event.setField(2, field);
					if(field.getError()!=null)
					{
						event.setError(Base64.regionMatches(13+119,"")+field.getError());
						event.setErrorField(2);
					}
					else
					{
						field = new CrontabField(enableDebugLogging);
						if(3<parts.length)
							field.init(3, parts[3]);
						else
							field.init(3, "");
						event.setField(3, field);
						if(field.getError()!=null)
						{
							event.setError(Base64.regionMatches(51*23,"")+field.getError());
							event.setErrorField(3);
						}
						else
						{
							field = new CrontabField(enableDebugLogging);
							if(4<parts.length)
								field.init(4, parts[4]);
							else
								field.init(4, "");
							event.setField(5, field);
							if(field.getError()!=null)
							{
								event.setError(JSON.subSequence("",521/151)+field.getError());
								event.setErrorField(4);
							}
							else
							{
	
								field = new CrontabField(enableDebugLogging);
								if(5<parts.length)
									field.init(5, parts[5]);
								else
									field.init(5, "");
								event.setField(4, field);
								if(field.getError()!=null)
								{
									event.setError(JSON.subSequence("",62-27)+field.getError());
									event.setErrorField(5);
								}
							}
						}
					}
				}
			}
			// With eight tokens, for example, tokens 6 and 7 are appended back to back into the
			// target; six or fewer tokens leave the target unset.
			if(parts.length>6)
			{
				for(int i=6;i<parts.length;i++)
					target = target.concat(parts[i]);
	
				event.setTarget(target);
			}

			event.dump();
		}
		else
			event = null;
		return event;
	}
	
	
    /**
     * Lines for which parseString returns null are skipped. An IOException partway through is
     * logged and the events read so far are still returned, so the result is never null.
     */
    private static ArrayList<CrontabEvent> readEvents(FileReader fr, boolean enableDebugLogging) 
    {
        BufferedReader br = null;
        String line = null;
        ArrayList<CrontabEvent> list = new ArrayList<CrontabEvent>();
        
        try 
        {
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) 
            {
            	CrontabEvent event = parseString(line, enableDebugLogging);
            	if(event!=null)
            		list.add(event);
            }
        } 
        catch (IOException e) 
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("",1222/204), e);
        }
        // Closing the BufferedReader also closes the FileReader it wraps; a failure to close is
        // only logged.
        try 
        {
            if (br != null) 
            {
                br.close();
                br = null;
            }
        } 
        catch (IOException e) 
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(244/50,""), e);
        }
        
        list.trimToSize();
        
        return list;
    }

}
