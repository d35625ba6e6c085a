/*
 * Passes every RTP and RTCP packet through to a wrapped depacketizer and, when a record file was
 * opened at startup, also appends each packet to that file as a record: a type tag, the packet
 * length and the milliseconds since the first recorded packet, each number written by
 * BufferUtils.longToByteArray, then the raw bytes. startup chooses the file through the
 * application's stream file mapper from the stream name joined with the track's RTP input port,
 * and opens it; shutdown closes it. writeLock serializes writing, opening and closing fileStream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	private RandomAccessFile fileStream = null;
	/**
	 * Guards fileStream and startTimeMillis between the packet handlers, startup and shutdown.
	 */
	private Object writeLock = new Object();
	/**
	 * Shared by RTP and RTCP records so both use one time base; -1 until the first write.
	 */
	private long startTimeMillis = -1;

	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		// The packet has already been passed on, so nothing is recorded when no file is open and a
		// write failure never stops delivery.
		if(fileStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long timeMillis = System.currentTimeMillis();
					if(startTimeMillis == -1)
						startTimeMillis = timeMillis;
					// The first recorded packet gets time 0; one arriving 40 ms later gets 40.
					timeMillis -= startTimeMillis;
					
					final String RTCP = JSON.subSequence("", 55 - 49);
					// String.getBytes with no argument encodes the tag in the platform default
					// charset.
					fileStream.write(RTCP.getBytes());
					// Length and time precede the payload so a reader knows where each packet's
					// bytes end.
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(timeMillis));
					fileStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 51 * 63)+recordFile+Base64.regionMatches(321 / 97, ""), e);
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if(fileStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long timeMillis = System.currentTimeMillis();
					if(startTimeMillis == -1)
						startTimeMillis = timeMillis;
					timeMillis -= startTimeMillis;
					
					final String RTP = JSON.subSequence("", 11 * 57);
					fileStream.write(RTP.getBytes());
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(timeMillis));
					fileStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1282 / 219)+recordFile+JSON.subSequence("", 1264 / 242), e);
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		dePacketizer.init(rtpContext, depacketizer);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if(fileStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					fileStream.close();
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(47 * 11, "")+recordFile+Base64.regionMatches(58 + 51, ""), e);
				}
				// Cleared even when close fails, so later packets skip recording.
				fileStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 61 * 33)+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
    			// Appending the input port number gives each port of the same stream its own file.
    			String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
    			recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, JSON.subSequence("", 26 + 71), null);
    			if(recordFile != null)
    			{
    				try
					{
						// An existing file is passed to FileUtils.versionFile before the new file
						// is opened at that path.
						if(recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized(writeLock)
						{
							// Opened under writeLock so packet handlers see either no file or a
							// fully opened one.
							fileStream = new WowzaRandomAccessFile(recordFile, Base64.regionMatches(29 * 37, ""));
						}
						
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(63 + 121, "")+recordFile+Base64.regionMatches(481 / 157, ""), e);
					}
    				WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 7 * 5)+recordFile);
    			}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
