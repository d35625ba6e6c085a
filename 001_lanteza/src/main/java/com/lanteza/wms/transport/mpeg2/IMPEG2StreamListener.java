/*
 * Receives what a transport stream demuxer finds: the PAT, PMT and SCTE-35 splice information
 * tables, adaptation fields, and audio and video packets with their payload length and PES header.
 * It also serves as the demuxer's logger, and logThrottleDoLog tells whether to log now.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);
	public void pmtAvailable(ProgramMapTable pmt);
	public void sitAvailable(SpliceInformationTable sit);
	public void adaptationFieldAvailable(AdaptationField af);
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header);
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header);
	public boolean logThrottleDoLog();
	public void logFatal(String message);
	public void logError(String message);
	public void logError(String message, Exception e);
	public void logWarn(String message);
	public void logInfo(String message);
	public void logDebug(String message);
}
