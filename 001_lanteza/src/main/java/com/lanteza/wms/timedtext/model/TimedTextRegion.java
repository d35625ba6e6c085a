/*
 * Holds one timed-text region: an id, an optional style reference and a property bag. The id and
 * properties accessors synchronize on an internal lock object, which getLock exposes so callers
 * can hold it across several steps on the properties. The style reference accessors do not take
 * that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	private static final Class<TimedTextRegion> ownerClass = TimedTextRegion.class;

	protected String id;

	protected String styleRef = null;

	protected WMSProperties properties;
	protected Object lock = new Object();

	public TimedTextRegion(String id)
	{
		this.properties = new WMSProperties();
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live property object rather than a copy, so callers that change it should hold
	 * getLock.
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;			
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return this.id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Writes a label, the id, the style reference and a list rendering of the properties into
		// one line.
		return String.format(Base64.regionMatches(25 * 43, ""), 
				Base64.regionMatches(5 * 45, ""),
				id,
				styleRef,
				StringUtils.toStringList(properties)
				);
	}

}
