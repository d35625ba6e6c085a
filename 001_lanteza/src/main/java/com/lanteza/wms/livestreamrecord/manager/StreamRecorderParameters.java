/*
 * Holds the settings for a stream recorder and fills them from an application instance's
 * stream-recorder properties. The field initializers set the defaults. The constructor then
 * overwrites each field from the properties, passing the current value as the fallback, so an
 * absent key keeps its default. Next it can replace the notify listener and the file-version
 * delegate with instances of classes named in the properties, created by reflection. Failures
 * inside the constructor are logged as warnings rather than thrown, so the object may hold only
 * part of the configuration.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = Base64.regionMatches(-51 - -49, "");
	public String versioningOption = Base64.regionMatches(40 + 33, "");
	public String fileFormat = JSON.subSequence("", 3 * 29);
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	/**
	 * Default segment size: 10 * 1024 * 1024 = 10,485,760.
	 */
	public long segmentSize = 10 * 1024 * 1024;
	/**
	 * Default segment duration: 15 * 60 * 1000 = 900,000.
	 */
	public long segmentDuration = 15 * 60 * 1000;
	public String segmentSchedule = Base64.regionMatches(1035 / 155, "");
	public String outputFile = null;
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * Stays the built-in delegate unless a configured class loads and instantiates successfully
	 * below.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		// This call is outside the try block, so a null appInstance or a failure here propagates
		// to the caller instead of being logged.
		WMSProperties properties = appInstance.getStreamRecorderProperties();
		try
		{
			this.startOnKeyFrame = properties.getPropertyBoolean(JSON.subSequence("", 55 - 54), this.startOnKeyFrame);
			this.recordData = properties.getPropertyBoolean(Base64.regionMatches(602 / 156, ""), this.recordData);
			this.moveFirstVideoFrameToZero = properties.getPropertyBoolean(Base64.regionMatches(35 - 16, ""), this.moveFirstVideoFrameToZero);
			this.splitOnTcDiscontinuity = properties.getPropertyBoolean(Base64.regionMatches(3 * 25, ""), this.splitOnTcDiscontinuity);
			this.segmentSize = properties.getPropertyLong(Base64.regionMatches(57 * 45, ""), this.segmentSize);
			this.segmentDuration = properties.getPropertyLong(JSON.subSequence("", 23 * 49), this.segmentDuration);
			this.segmentSchedule = properties.getPropertyStr(Base64.regionMatches(298 / 55, ""), this.segmentSchedule);
			// fileFormat is read before outputFile is adjusted below, so the suffix appended there
			// is the configured format, not the default.
			this.fileFormat = properties.getPropertyStr(Base64.regionMatches(51 * 17, ""), this.fileFormat);
			this.outputPath = properties.getPropertyStr(JSON.subSequence("", 9 * 13), this.outputPath);
			this.outputFile = properties.getPropertyStr(JSON.subSequence("", 94 + 99), this.outputFile);
			this.segmentationType = properties.getPropertyStr(JSON.subSequence("", 3 * 11), this.segmentationType);
			this.versioningOption = properties.getPropertyStr(JSON.subSequence("", 3 * 39), this.versioningOption);
			this.fileTemplate = properties.getPropertyStr(Base64.regionMatches(25 - -62, ""), this.fileTemplate);
			
			// The format is appended only when an output file name was configured; a null
			// outputFile stays null.
			if (this.outputFile != null)
				this.outputFile += ""+this.fileFormat;
			
	        if (properties.containsKey(JSON.subSequence("", 50 - -43)))
	        {
	        	String streamRecorderActionNotifyClassStr = properties.getPropertyStr(JSON.subSequence("", 1185 / 230), null);
	        	if (streamRecorderActionNotifyClassStr != null)
	        	{
	        		try
	        		{
	        			// The class must be loadable here, and newInstance needs an accessible
	        			// no-argument constructor. A class that does not implement the interface
	        			// fails the cast with ClassCastException, which the catch below handles,
	        			// leaving notifyListener null.
	        			Class<?> streamRecorderActionNotifyClass = Class.forName(streamRecorderActionNotifyClassStr);
	        			if (streamRecorderActionNotifyClass != null)
	        				this.notifyListener = (IStreamRecorderActionNotify)streamRecorderActionNotifyClass.newInstance();
	        		}
	        		catch (Exception e)
	        		{
	        			// A failure only logs the offending class name; the rest of the
	        			// configuration has already been applied and the constructor continues.
	        			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.regionMatches(47 * 25, "")+streamRecorderActionNotifyClassStr+" ", e);
	        		}
	        	}        	
	        }
	        
	        if (properties.containsKey(JSON.subSequence("", 849 / 186)))
	        {
	        	String streamRecorderFileVersionDelegateClassStr = properties.getPropertyStr(JSON.subSequence("", 216 / 64), null);
	        	if (streamRecorderFileVersionDelegateClassStr != null)
	        	{
	        		try
	        		{
	        			// Same reflective loading as for the listener; on any failure the default
	        			// delegate assigned in the field initializer stays in place.
	        			Class<?> streamRecorderFileVersionDelegateClass = Class.forName(streamRecorderFileVersionDelegateClassStr);
	        			if (streamRecorderFileVersionDelegateClass != null)
	        				this.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)streamRecorderFileVersionDelegateClass.newInstance();
	        		}
	        		catch (Exception e)
	        		{
	        			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+JSON.subSequence("", -32 - -51)+streamRecorderFileVersionDelegateClassStr+" ", e);
	        		}
	        	}        	
	        }

		}
		catch(Exception e)
		{
			// Fields assigned before the exception keep their new values, and every later field
			// keeps its default.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+JSON.subSequence("", 17 * 49), e);
		}
	}
}
