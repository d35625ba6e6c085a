/*
 * Converts cumulative byte counts and durations, read from WMSLoggerFactory's global log values,
 * into increments since the previous call for the same client or stream. The increments are
 * published back as further global values. onLog clears earlier increments, then keys one category
 * by application and client id, and another by application, client id and stream source. The first
 * call for a key records a baseline and publishes zeros; later calls publish differences and move
 * the baseline. A matching event removes the key, so the next session starts from a new baseline.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Per-client baseline holding the last cumulative values seen. Each setter replaces one value
	 * and returns the difference from the old one.
	 */
	class ClientLogInfo {
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long cs, long sc, double duration) {
			this.csBytes = cs;
			this.scBytes = sc;
			this.duration = duration;
		}
		
		public long setCSBytes(long currentValue)
		{
			long delta = currentValue - csBytes;
			csBytes = currentValue;
			// A counter that went backwards yields zero instead of a negative increment, and still
			// becomes the new baseline. Previous 1000 and current 800 give 0, with baseline 800.
			if(delta<0)
				delta = 0;
			return delta;
		}
		
		public long setSCBytes(long currentValue)
		{
			long delta = currentValue - scBytes;
			scBytes = currentValue;
			if(delta<0)
				delta = 0;
			return delta;
		}
		
		public double setDuration(double currentValue)
		{
			double delta = currentValue - duration;
			duration = currentValue;
			if(delta<0)
				delta = 0;
			// Rounded to three decimals: 12.3456 minus 10.0 gives 2.3456, times 1000 rounds to
			// 2346, published as 2.346.
			return ((double)Math.round(delta * 1000) / 1000);
		}
	}

	/**
	 * Same baseline logic as ClientLogInfo, kept in a separate map keyed by stream.
	 */
	class StreamLogInfo {
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long cs, long sc, double duration) {
			this.csBytes = cs;
			this.scBytes = sc;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long currentValue)
		{
			long delta = currentValue - csBytes;
			csBytes = currentValue;
			if(delta<0)
				delta = 0;
			return delta;
		}
		
		public long setStreamSCBytes(long currentValue)
		{
			long delta = currentValue - scBytes;
			scBytes = currentValue;
			if(delta<0)
				delta = 0;
			return delta;
		}
		
		public double setDuration(double currentValue)
		{
			double delta = currentValue - duration;
			duration = currentValue;
			if(delta<0)
				delta = 0;
			return ((double)Math.round(delta * 1000) / 1000);
		}
	}
		
	/**
	 * Baselines live only in memory for this notifier's lifetime and are dropped per key on the
	 * terminating event.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	@Override
	public void onLog(Level level, String logMessage, IMediaStream stream, String category, 
			String event, int clientId, String appName) {
		try {
			//remove previous calculated values from global log value map
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 39 - 23));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(61 * 31, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 49 - -62));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-26 - -16, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 12 - -40));
			
			if(category.equals(Base64.regionMatches(-16 - -34, ""))) {
				String appKey = (String)WMSLoggerFactory.getGlobalLogValue(JSON.subSequence("", 45 + 63));
				// A missing client id makes toString throw NullPointerException, which the catch
				// below swallows, so nothing is published for this call.
				String clientIdKey = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(265 / 52, ""))).toString();
				String key = appKey+""+clientIdKey;
				
				// Unboxing a missing value also throws NullPointerException, likewise ending the
				// call silently.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(63 * 39, ""));
				long scBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.subSequence("", 19 * 37)));
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(1007 / 201, "")));
				
				ClientLogInfo cli = clientLogInfos.get(key);
				long csCalculated=0;
				long scCalculated=0;
				double durationCalculated = 0;
				// The first time a key is seen, its current totals become the baseline and all
				// three increments stay zero.
				if(cli==null)
				{
					cli = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfos.put(key, cli);
				}
				else
				{
					csCalculated = cli.setCSBytes(csBytes);
					scCalculated = cli.setSCBytes(scBytes);
					durationCalculated = cli.setDuration(duration);
				}
				
				// put the calculated values into the global log value map
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-34 + 85, ""), new Long(csCalculated));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(58 - 17, ""), new Long(scCalculated));
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 19 * 3), new Double(durationCalculated));
				
				// stop tracking this key for the matching event
				if(event.equals(JSON.subSequence("", 1012 / 198))) {
					clientLogInfos.remove(key);
				}
			}
			else if(category.equals(JSON.subSequence("", 662 / 122)))
			{
				String appKey = (String)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(2 - 18, ""));
				// Unlike the client branch, a missing application or client id falls back to a
				// constant here.
				if(appKey==null)
					appKey = JSON.subSequence("", -17 - 14);
				String clientIdKey = JSON.subSequence("", 37 * 35);
				if(WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(63 * 47, "")) != null)
					clientIdKey = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(21 * 23, ""))).toString();
				String streamKey = Base64.regionMatches(608 / 93, "");
				// The stream source, as a string, separates several streams of one client. Without
				// a stream, a constant is used instead.
				if(stream!=null)
					streamKey = stream.getSrc()+"";
				String key = appKey+""+clientIdKey+""+streamKey;
				
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(45 + 48, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(29 * 39, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(124 + 30, ""));
				
				StreamLogInfo cli = streamLogInfos.get(key);
				long csCalculated=0;
				long scCalculated=0;
				double durationCalculated = 0;
				if(cli==null)
				{
					cli = new StreamLogInfo(csBytes, scBytes, duration);
					streamLogInfos.put(key, cli);
				}
				else
				{
					csCalculated = cli.setStreamCSBytes(csBytes);
					scCalculated = cli.setStreamSCBytes(scBytes);
					durationCalculated = cli.setDuration(duration);
				}
				
				// put the calculated values into the global log value map
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(80 + 32, ""), new Long(csCalculated));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-54 + 83, ""), new Long(scCalculated));
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 47 * 23), new Double(durationCalculated));
				
				// stop tracking this key for the matching event
				if(event.equals(Base64.regionMatches(7 * 39, ""))) {
					streamLogInfos.remove(key);
				}
			}
		}
		catch (Exception e) {
		}
	}
}
