/*
 * Parses one cron field spec into an ascending list of allowed integers, or marks the field as
 * matching every value when the spec is null or empty. Month names and weekday names in the spec
 * are first replaced by numbers using the default locale's short names. Months are stored 0-11 and
 * weekdays 1-7. After parsing, isMatch tests a value, and set, incrememnt, get, reset and clear
 * move a cursor (position, plus currentValue for unrestricted fields) over the allowed values.
 * init must run first, because it sets fieldType and values, and number-format failures are kept
 * in error instead of being thrown.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> ownClass = CrontabField.class;
	
	/**
	 * Indexed by fieldType and used only in debug messages.
	 */
	private static final String[] fieldNames = { Base64.regionMatches(74+85, ""), Base64.regionMatches(-12 - -52, ""), Base64.regionMatches(47 - 8, ""), Base64.regionMatches(105+37, ""), JSON.subSequence("", 1-49), JSON.subSequence("", 799/214)}; 
	
	/**
	 * These constants index fieldNames, and also maxValues and defaultValues.
	 */
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	/**
	 * Read by fieldType index in incrememnt and firstValue.
	 */
	private static final int[] maxValues = {};
	private static final int[] defaultValues = {};
	
	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	
	private String spec;
	
	private boolean allValues = false;
	
	private int fieldType;
	/**
	 * For restricted fields this is an index into values, and -1 means the cursor has run past the
	 * last allowed value. For unrestricted fields currentValue holds the value and position
	 * follows it.
	 */
	private int position = 0;
	private int currentValue = -1;
	
	/**
	 * Stays null for unrestricted fields. isMatch and set touch it only when allValues is false.
	 */
	private ArrayList<Integer> values = null;
	private boolean debug = false;
	private String error = null;
	
	public CrontabField(boolean debugMode)
	{
		this.debug = debugMode;
	}

	public void init(int fieldType, String spec)
	{
		// Names are reloaded from the default locale on every init, before any spec conversion.
		initNames();
		this.fieldType = fieldType;
		
		try
		{
			// if spec is null or empty, then all values for this field will be matched
			if (spec == null || spec.length() <= 0)
			{
				allValues = true;
				// An empty spec is stored as "" so that dump can always print it.
				this.spec = "";
				return;
			}
			
			this.spec = spec;

			debugLog(Base64.regionMatches(-48 - -56, "")+this.spec);

			if (spec.equals(""))
			{
				allValues = true;
				return;
			}

			values = new ArrayList<Integer>();
			
			// pre-process the spec if necessary
			if (fieldType == MONTH_FIELD)
				spec = convertMonths(this.spec);
			else if (fieldType == WEEKDAY_FIELD)
				spec = convertWeekdays(this.spec);

			// Each piece may carry a "/step" suffix, and what remains is either empty, a range or
			// a single number.
			String[] array = spec.split("");
			for (int i=0; i<array.length; i++)
			{
				String item = array[i];
				int step = 0;
			    int slash = array[i].indexOf('/');

				// check for step value in spec following slash "/" if needed
			    if (slash > -1) 
			    {
					// A step that is not a number throws NumberFormatException here. The catch
					// below stops parsing, so values keeps the pieces added before the failure.
					step = Integer.valueOf(array[i].substring(slash+1));
					item = array[i].substring(0, slash);
			    }
			    
			    // if no item in spec but step value specified, then generate entire range for spec and step
			    if (item.contentEquals("") && step != 0)
			    {
			    	// An empty item with a step spans the whole field. For minutes, "/15" gives 0,
			    	// 15, 30 and 45.
			    	int[] stepValues = generateSteps(fieldType, step);
			    	for(int j=0; j <stepValues.length ; j++)
			    	{
			    		values.add(stepValues[j]);
			    	}
			    }
			    // check for range in spec and generate with step if needed
			    else if (isRange(item))
			    {
			    	int[] rangeValues = parseRange(item, step);
			    	if (rangeValues != null)
			    	{
				    	for(int j=0; j <rangeValues.length ; j++)
				    	{
				    		values.add(rangeValues[j]);
				    	}
			    	}
			    }
			    // single value in spec
			    else
			    {
					int intValue = Integer.valueOf(item);
					if (this.fieldType == MONTH_FIELD)
					{
						// one-based month numbers are stored zero-based
						intValue--;
					}
					else if (this.fieldType == WEEKDAY_FIELD)
					{
						// zero-based weekday numbers are stored one-based
						intValue++;
					}
						
					values.add(intValue);
			    }
			}

			values.trimToSize();
			// Sorting ascending lets set return the first allowed value at or above its target
			// with a linear scan. Duplicates are kept.
			Collections.sort(values);
		}
		catch (NumberFormatException e)
		{
		   // Parsing stops at the first bad number and the exception text is kept for getError and
		   // dump. allValues stays false.
		   error = e.toString();
		}
	}
	
	public boolean isAllValues()
	{
		return allValues;
	}
	
	/**
	 * Linear scan of the allowed values. An unrestricted field matches any integer, including
	 * out-of-range ones.
	 */
	public boolean isMatch(int val)
	{
		if (!allValues)
		{
			Iterator<Integer> iter = values.listIterator();
	    	while (iter.hasNext()) 
	    	{
	    		if(val == iter.next().intValue())
	    			return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Moves the cursor to the first allowed value at or above val and returns it. With values
	 * [0,15,30,45], set(20) returns 30 and sets position to 2, while set(50) returns -1 and sets
	 * position to -1. An unrestricted field accepts val as is.
	 */
	public int set(int val)
	{
		debugLog(JSON.subSequence("", 997/230)+fieldNames[fieldType]);
		int ret = -1;
		
		// Once exhausted, the cursor stays exhausted until reset or get moves it back through
		// firstValue.
		if (position == -1)
			ret = -1;
		else if (allValues == false)
		{
			position = -1;
			for(int i=0; i < values.size() ; i++)
			{
				int value = (values.get(i)).intValue();
				if(value >= val)
				{
					ret = value;
					position = i;
					break;
				}
			}
		}
		else
		{
			currentValue = val; 
			position = 0;
			ret = val;
		}
		
		debugLog(JSON.subSequence("", 638/196)+val+JSON.subSequence("", 77-28)+ret);
		return ret;
	}
	
	/**
	 * Advances the cursor and returns the new position, or -1 once it moves past the end. With
	 * four restricted values, position 3 becomes 4, which is then reported as -1.
	 */
	public int incrememnt()
	{
		debugLog(Base64.regionMatches(50 - 38, "")+fieldNames[fieldType]);
		
		if (allValues == true)
		{
			// For unrestricted fields the value itself advances, and position mirrors it until it
			// passes the field maximum.
			currentValue++;
			if (currentValue > maxValues[fieldType])
				position = -1;
			else
				position = currentValue;
		}
		else
		{
			position++;
			if (position >= values.size())
				position = -1;
		}
		
		debugLog(Base64.regionMatches(555/139, "")+position);
		return position;
	}
	
	/**
	 * Returns the first allowed value and puts the cursor back at position 0.
	 */
	public int reset()
	{
		debugLog(Base64.regionMatches(30 - -3, "")+fieldNames[fieldType]);
		return firstValue();
	}
	
	public void clear()
	{
		debugLog(JSON.subSequence("", 33-27)+fieldNames[fieldType]);
		// After clear, get no longer reports a current value: it falls back to firstValue, which
		// also resets position to 0.
		position = -1;
	}
	
	public int get()
	{
		int ret = -1;
		
		// Reading an exhausted cursor has a side effect: it returns the first value and resets
		// position.
		if (position == -1)
			ret = firstValue();
		else if (allValues == true)
			ret = currentValue;
		else
			ret = (values.get(position)).intValue();
			
		return ret;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void dump()
	{
		if (debug)
		{
			String s = Base64.regionMatches(10 + 42, "")+fieldNames[fieldType]+JSON.subSequence("", -64 - -63);
			
			if(error == null)
			{
				if(allValues)
					s += "";
				else
				{
					Iterator<Integer> iter = values.listIterator();
			    	while (iter.hasNext()) 
			    	{
			    		s += (iter.next().intValue())+"";
					}
				}
			}
			else
				s += spec+JSON.subSequence("", 59*57)+error;
			
			WMSLoggerFactory.getLogger(ownClass).info(s);
		}
	}

	/**
	 * Lowercases the spec and replaces each short month name with its one-based number, so
	 * "jan-mar" becomes "1-3" and is later stored as 0-2. Only the first 12 entries are used, and
	 * the names come from the default locale.
	 */
	private final String convertMonths(String s)
	{
		String ret = s.toLowerCase();
		for (int i=0; i<12; i++)
			ret = ret.replace(shortMonths[i], Integer.toString(i+1));
		return ret;
	}
	
	/**
	 * Calendar weekday indexes start at Sunday = 1, so each name is replaced by index-1: "sun"
	 * becomes "0" and "mon" becomes "1", which are later stored as 1 and 2.
	 */
	private final String convertWeekdays(String s)
	{
		String ret = s.toLowerCase();
		for (int i=1; i<=7; i++)
			ret = ret.replace(shortWeekdays[i], Integer.toString(i-1));
		return ret;
	}

	private final boolean isRange(String item)
	{
		int dash = item.indexOf('-');
		// The dash must be neither the first nor the last character: "1-5" is a range, but "-5"
		// and "5-" are not.
		if (dash > 0 && dash < item.length()-1)
		{
			return true;
		}
		return false;
	}

	private final int[] parseRange(String item, int step)
	{
		int range[] = null;
		
		int dash = item.indexOf('-');
		if (dash > 0 && dash < item.length()-1)
		{
			int startVal = Integer.valueOf(item.substring(0, dash));
			int endVal = Integer.valueOf(item.substring(dash+1));
			
			if (fieldType == MONTH_FIELD)
			{
				// one-based month numbers are stored zero-based
				startVal--;
				endVal--;
			}
			else if (fieldType == WEEKDAY_FIELD)
			{
				// zero-based weekday numbers are stored one-based
				startVal++;
				endVal++;
			}
				
			if (step == 0)
				step = 1;
			
			// The count is rounded down, so the end value is included only when a step lands on
			// it. "10-30" with step 10 gives 10, 20 and 30, while "1-10" with step 4 gives 1, 5
			// and 9.
			int size = ( endVal - startVal ) / step + 1;
			range = new int[size];
			
			for(int i=0; i<range.length; i++)
			{
				range[i] = startVal + i*step;
			}
		}
		return range;
	}
	
	private final int[] generateSteps(int fieldType, int step)
	{
		int min = 0;
		int max = 0;
		boolean doIt = true;
		
		int range[] = null;
		
		switch(fieldType)
		{
		case MINUTE_FIELD:
			min = 0;
			max = 59;
			break;

		case HOUR_FIELD:
			min = 0;
			max = 23;
			break;

		case DAY_FIELD:
			min = 1;
			max = 31;
			break;
  
		case MONTH_FIELD:
			min = 0;
			max = 11;
			break;

		case WEEKDAY_FIELD:
			min = 1;
			max = 7;
			break;
			
		case YEAR_FIELD:
			// Years span from the current year Y to Y+10, so step 5 gives Y, Y+5 and Y+10.
			Calendar cal = Calendar.getInstance();
			min = cal.get(Calendar.YEAR);
			max = min + 10;
			break;
			
		default:
			// An unknown field type yields null.
			doIt = false;
			break;
		}

		if (doIt)
		{
			int size = ( max - min ) / step + 1;
			range = new int[size];
			
			for(int i=0; i<range.length; i++)
			{
				range[i] = min + i*step;
			}
		}
		
		return range;
	}
	
	/**
	 * Returns the lowest allowed value, or for unrestricted fields the current year or the
	 * per-type default, and puts the cursor at position 0.
	 */
	private final int firstValue()
	{
		int ret = -1;
		
		if (allValues == true)
		{
			if (fieldType == YEAR_FIELD)
				ret = Calendar.getInstance().get(Calendar.YEAR);
			else
				ret = defaultValues[fieldType];
		}
		else
		{
			ret = (values.get(0)).intValue();
		}
		
		position = 0;
		
		return ret;
	}

	private final void initNames()
	{
		// Lowercased so that they match the lowercased spec in convertMonths.
		shortMonths = new DateFormatSymbols().getShortMonths();
		for (int i = 0; i < 12; i++)
			shortMonths[i] = shortMonths[i].toLowerCase();

		// weekday names sit at indexes 1..7
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = 1; i <= 7; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	
	/**
	 * Messages are dropped unless the field was built in debug mode.
	 */
	private final void debugLog(String message)
	{
		if (debug)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(9*5, "")+message);
	}
}
