/*
 * Sits in front of another depacketizer and randomly drops a set percentage of incoming RTP and
 * RTCP packets before they reach it, forwarding every other call unchanged. setDePacketizer must
 * run first, since init, setProperties and the lifecycle methods all call the wrapped instance.
 * The loss percentage and report interval come from properties read in init, and drop counts are
 * logged periodically under a stream name taken from the first track that has an application
 * instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	/**
	 * Wrapped target; null until setDePacketizer, so any other call before then throws
	 * NullPointerException.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Holds every property passed to setProperties; init reads the simulator settings from it, so
	 * properties must be set before init to apply.
	 */
	private WMSProperties simulatorProperties = new WMSProperties();
	private Random random = null;
	
	private double lossPercent = 0.0; // percentage of packets to drop (between 0 and 100)
	
	// stream name
	private boolean needsStreamName = true;
	private String streamName = "";

	// report loss stats
	private long totalPackets = 0;
	private long droppedPackets = 0;
	private long lastReportTime = -1;
	private int reportIntervalMs = 10000;	// report interval in milliseconds. 0 to disable.

	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		// Seeded with the current time, so drop patterns differ between runs.
		random = new Random(System.currentTimeMillis());
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(context, dePacketizerItem);
		
		// Defaults stay when keys are absent: 0 percent loss and 10 s reports.
		lossPercent = simulatorProperties.getPropertyDouble(Base64.regionMatches(59 - 27, ""), lossPercent);
		
		reportIntervalMs = simulatorProperties.getPropertyInt(JSON.subSequence("", 15 * 37), this.reportIntervalMs);
		
	    WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.subSequence("", 842 / 133)+ lossPercent);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		
		simulatorProperties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.simulatorProperties;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}
	
	/**
	 * Retried on every packet until a track has both a stream and an app instance, then fixed.
	 */
	private final void captureStreamName(RTPTrack track)
	{
		if (this.needsStreamName)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamName = appInstance.getContextStr()+""+stream.getStreamName();
					this.needsStreamName = false;
				}				
			}
		}
	}
	
	private final void reportLossStats()
	{
		long now = System.currentTimeMillis();
		// The first qualifying call only records the start time; after that a line is logged at
		// most once per interval, with totals counted since start, not per interval.
		if (reportIntervalMs > 0 && (lastReportTime < 0 || (now - lastReportTime) > reportIntervalMs))
		{
			boolean doReport = (lastReportTime >= 0);
			lastReportTime = now;
			
			if (doReport)
			{
				// calculate and report stats
				long droppedPercent = (long) ((droppedPackets * 10000.0) / totalPackets); // use 10000 instead of 100.0 here to get two decimal places of accuracy in the integer math
				double droppedPercentDbl = droppedPercent / 100.0;
				
				// report stats
			    WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.regionMatches(-50 - 24, "")+ streamName+ JSON.subSequence("", -21 - 55)+totalPackets+""+droppedPackets+Base64.regionMatches(601 / 87, "")+droppedPercentDbl+"");
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		captureStreamName(track);
		totalPackets++;
		
		// Example: lossPercent 2.5 gives threshold 250, so rnd 0..249 (2.5% of 0..9999) drops the
		// packet; 100 or more drops everything.
		int rnd = random.nextInt(10000);
		if (rnd >= (int) (lossPercent * 100.0))
		{
			// resolution of 1/100 percent so that very low drop percentages can be simulated
			
			// allow packet
			dePacketizer.handleRTPPacket(remoteAddress, track, buf, offset, length);
		}
		else
		{
			// drop packet
			droppedPackets++;
		}
		
		reportLossStats();
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		captureStreamName(track);
		// RTCP packets share the same counters and drop rate as RTP, so reported totals mix both.
		totalPackets++;
		
		int rnd = random.nextInt(10000);
		if (rnd >= (int) (lossPercent * 100.0))
		{
			// resolution of 1/100 percent so that very low drop percentages can be simulated

			// allow packet
			dePacketizer.handleRTCPPacket(remoteAddress, track, buf, offset, length);
		}
		else
		{
			// drop packet
			droppedPackets++;
		}
		
		reportLossStats();
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
