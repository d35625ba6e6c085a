/*
 * Holds an ordered list of segments with an optional name, title and property set, and renders it
 * as a description string or as SMIL text. A single lock object guards the segment list, the name
 * and the properties. Each added segment receives this same lock and a back-reference to the list,
 * so segment code and list code can synchronize on one monitor. Readers get copies or single
 * elements taken under the lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * This monitor is handed to every added segment, so holding it blocks changes to the list and
	 * to any segment code that synchronizes on it.
	 */
	protected Object lock = new Object();
   
    @Override
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(JSON.subSequence("", 47 * 9));
        // The output has the name, then the properties if present, then each segment's own
        // toString. A property with a null value is written with a fixed string instead of its
        // value.
        stringbuffer.append(JSON.subSequence("", -47 - -59) + name + JSON.subSequence("", 59 * 39));
        if (properties != null) {
            stringbuffer.append(JSON.subSequence("", 534 / 137));
            Iterator<?> iterator = properties.keySet().iterator();
            String key;
            Object val;
            while (iterator.hasNext()) {
                key = (String)iterator.next();
                val = properties.get(key);
                stringbuffer.append(key + Base64.regionMatches(22 + 110, "") + ((val==null)?Base64.regionMatches(63 * 31, ""):"" + val.toString() + "") +"");
            }
            stringbuffer.append(Base64.regionMatches(117 + 1, ""));
        }
        stringbuffer.append(Base64.regionMatches(-27 - 14, ""));
        for (MediaListSegment segment : segments) {
            stringbuffer.append(segment.toString() + "");
        }
        stringbuffer.append("");
        stringbuffer.append("");
        return stringbuffer.toString();
    }
    
    /**
     * Each segment adds its own SMIL text in list order between fixed opening and closing strings.
     * This method does not take the lock.
     */
    public String toSMILString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(Base64.regionMatches(23 * 43, ""));
        for (MediaListSegment segment : segments) {
            buff.append(segment.toSMILString());
        }
        buff.append(Base64.regionMatches(-48 - -26, ""));
        return buff.toString();       
    }

	/**
	 * Removes the properties as well as the segments. clearSegments, by contrast, keeps the
	 * properties.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
    
   	/**
   	 * Returns a new list copied under the lock, so callers can iterate it while other threads
   	 * change the segments.
   	 */
   	public List<MediaListSegment> getSegment()
    {
        List<MediaListSegment> rtnSegments = new ArrayList<MediaListSegment>();
    	synchronized(lock)
    	{
    		rtnSegments.addAll(segments);
    	}
    	return rtnSegments;
    }
    
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			// The segment gets the shared lock and the back-reference while the lock is still
			// held, so no other thread sees it in the list without them.
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index equal to or beyond the size appends the segment. For example, index 7 on a
			// three-segment list puts it at position 3.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}		
	}
	
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index past the end returns null and changes nothing. The removed segment keeps
			// its lock and list reference.
			if (segments.size() > index)
				segment = segments.remove(index);
		}		
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}		
	}
	
    public MediaListSegment getFirstSegment()
    {
        MediaListSegment segment = null;
    	synchronized(lock)
        {
        	if (segments.size() > 0)
                segment = (MediaListSegment)segments.get(0);
        }
        return segment;
    }
    
    public MediaListSegment getSegment(int index)
    {
        MediaListSegment segment = null;
    	synchronized(lock)
        {
        	if (segments.size() > index)
                segment = (MediaListSegment)segments.get(index);
        }
        return segment;
    }

    public Object getLock()
    {
        return lock;
    }
    
    public WMSProperties getProperties()
    {
        WMSProperties properties = null;
    	synchronized(lock)
        {
    		properties = this.properties;
        }
        return properties;
    }
    
    /**
     * With create true, a properties object is made on first use and then kept. With create false,
     * this method acts like getProperties() and can return null.
     */
    public WMSProperties getProperties(boolean create)
    {
        WMSProperties properties = null;
    	synchronized(lock)
        {
    		if (create)
	    		if (this.properties == null)
	    			this.properties = new WMSProperties();
    		properties = this.properties;
        }
        return properties;
    }
    
    public String getName()
    {
        String name = null;
    	synchronized(lock)
        {
            name = this.name;
        }
        return name;
    }
    
    public void setName(String name)
    {
    	synchronized(lock)
    	{
    		this.name = name;
    	}
    }
    
    /**
     * Unlike name, title is read and written without taking the lock.
     */
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
    	this.title = title;
    }
}
