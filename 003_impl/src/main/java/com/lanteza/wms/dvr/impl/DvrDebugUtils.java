/*
 * Renders DVR packet holders, smooth streaming media packets and packet fragment lists as log
 * text. String builders collect lines in a PrefixStringBuffer, which puts the caller's prefix
 * before each line. The log methods write to a supplied WMSLogger, and the dump methods log at
 * info through the logger for DvrPacketHandler. Partial variants show only the first and last
 * numberToDump items with a separator line between them, and fall back to the full listing when
 * there are at most twice that many items.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {

	/**
	 * Logs one line with the three chunk indices, then, for each non-null holder, a line with its
	 * packet and UTC timecodes followed by its full tree.
	 */
	public static void logChunk(WMSLogger logger, Level level, String title,
			int origChunkIndex, DvrPacketHolder origChunkPacketHolder,
			int prevChunkIndex, DvrPacketHolder prevChunkPacketHolder,
			int nextChunkIndex, DvrPacketHolder nextChunkPacketHolder)
	{
		logger.log(level,String.format(Base64.regionMatches(46 + 26, ""), title, origChunkIndex, prevChunkIndex, nextChunkIndex));

		if (origChunkPacketHolder != null)
		{
			logger.log(level, String.format(Base64.regionMatches(-9 - 7, ""), title, origChunkPacketHolder.getPacketTimecode(), origChunkPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, title, origChunkPacketHolder);
		}
			
		if (prevChunkPacketHolder != null)
		{
			logger.log(level, String.format(Base64.regionMatches(97 - 6, ""), title, prevChunkPacketHolder.getPacketTimecode(), prevChunkPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, title, prevChunkPacketHolder);
		}
			
		if (nextChunkPacketHolder != null)
		{
			logger.log(level, String.format(Base64.regionMatches(50 - -26, ""), title, nextChunkPacketHolder.getPacketTimecode(), nextChunkPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, title, nextChunkPacketHolder);
		}
	}
	
	/**
	 * When msg is not null it goes on its own line before the holder tree; prefix applies only to
	 * the tree lines.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String msg, String prefix, DvrPacketHolder packetHolder) {
		if (msg != null)
			logger.log(level, msg + "");
		
		DvrDebugUtils.logPacketHolder(logger, level, prefix, packetHolder);
	}

	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int numberToDump, DvrPacketHolder packetHolder) {
		int totalChildren = packetHolder.getHolders().size();
		
		// if not a group or if so small not to matter, dump and return
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && totalChildren <= (numberToDump << 1))) {
			logPacketHolder(logger, level, prefix, packetHolder);
			return;
		}

		List<DvrPacketHolder> childHolders = packetHolder.getHolders();

		for (int i=0; i<numberToDump; i++) {
			// Each selected child goes through logPacketHolder, so its own children appear nested
			// below it.
			DvrDebugUtils.logPacketHolder(logger, level, prefix, childHolders.get(i));
		}
		
		logger.log(level, prefix + Base64.regionMatches(493 / 101, ""));

		for (int i=totalChildren - numberToDump; i<totalChildren; i++) {
			DvrDebugUtils.logPacketHolder(logger, level, prefix, childHolders.get(i));
		}
	}
	
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder packetHolder) {
		// A null logger or holder is skipped silently, which also ends the recursion on null
		// children.
		if (logger == null || packetHolder == null) return;

		if (!packetHolder.isGroup()) {
			logger.log(level, prefix + packetHolder.toString());
			return;
		}

		logger.log(level, prefix + packetHolder.toString());
		
		// Children get the parent prefix plus a fixed extension, so each nesting level is indented
		// one step further than its parent.
		String indented = prefix + Base64.regionMatches(623 / 131, "");
		
		List<DvrPacketHolder> childHolders = packetHolder.getHolders();
		if (childHolders != null) {
			for (DvrPacketHolder child:childHolders) {
				DvrDebugUtils.logPacketHolder(logger, level, indented, child);
			}
		}
	}	

	public static String packetHoldersToString(String prefix, int numberToDump, DvrPacketHolder packetHolder) {
		int totalChildren = packetHolder.getHolders().size();
		
		// if not a group or if so small not to matter, dump and return
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && totalChildren <= (numberToDump << 1))) {
			return packetHoldersToString(prefix, packetHolder);
		}

		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		List<DvrPacketHolder> childHolders = packetHolder.getHolders();

		for (int i=0; i<numberToDump; i++) {
			result.appendLine(childHolders.get(i).toString());
		}
		
		result.appendLine(Base64.regionMatches(1418 / 220, ""));

		for (int i=totalChildren - numberToDump; i<totalChildren; i++) {
			result.appendLine(childHolders.get(i).toString());
		}

		return result.toString();
	}
	
	/**
	 * A plain holder yields its own line. A group yields only its direct children's lines, not its
	 * own line, and yields an empty string when its child list is null.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder packetHolder) {
		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		if (!packetHolder.isGroup()) {
			result.appendLine(packetHolder.toString());
			return result.toString();
		}

		List<DvrPacketHolder> childHolders = packetHolder.getHolders();
		if (childHolders != null) {
			for (DvrPacketHolder child:childHolders) {
				result.appendLine(child.toString());
			}
		}

		return result.toString();
	}	

	private static String mediaPacketsToString(String prefix, List<SmoothStreamingMediaPacket> mediaPackets) {
		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		for (SmoothStreamingMediaPacket mediaPacket : mediaPackets) {
			result.appendLine(mediaPacketToString(mediaPacket));
		}
		
		return result.toString();
	}

	private static String partialMediaPacketsToString(String prefix, int numberToDump, List<SmoothStreamingMediaPacket> mediaPackets) {
		int totalChildren = mediaPackets.size();
		
		// With numberToDump 2, a list of 4 packets prints all four; a list of 5 prints packets 0
		// and 1, the separator, then packets 3 and 4.
		if (totalChildren <= (numberToDump << 1)) {
			return mediaPacketsToString(prefix, mediaPackets);
		}

		PrefixStringBuffer result = new PrefixStringBuffer(prefix);

		for (int i=0; i<numberToDump; i++) {
			result.appendLine(mediaPacketToString(mediaPackets.get(i)));
		}
		
		result.appendLine(Base64.regionMatches(731 / 109, ""));

		for (int i=totalChildren - numberToDump; i<totalChildren; i++) {
			result.appendLine(mediaPacketToString(mediaPackets.get(i)));
		}

		return result.toString();
	}
	
	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket)
	{
		// A null packet yields this fixed text, so no method is called on it.
		String parsedPacketString = JSON.subSequence("", -56 - -21);
		if(mediaPacket != null)
		{
			// Formats the packet's timecode, type, CTTS and size.
			parsedPacketString = String.format(Base64.regionMatches(-65 - 31, ""),
					mediaPacket.getTimecode(), mediaPacket.getType(), mediaPacket.getCTTS(), mediaPacket.getSize());
		}
		return parsedPacketString;
	}
	
	public static void dumpPartialMediaPackets(String msg, int numberToDump, List<SmoothStreamingMediaPacket> mediaPackets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info( "\n" + partialMediaPacketsToString(msg, numberToDump, mediaPackets));
	}

	public static void dumpMediaPackets(String msg, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info( "\n" + mediaPacketsToString(msg, mediaPackets));
	}
	 
	public static String smoothStreamingFragmentToString(String prefix, int numberToDump, SmoothStreamingFragment fragment)
	{
		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		result.appendLine(String.format(Base64.regionMatches(758 / 136, ""),
				fragment.getStartTimecode(), fragment.getStopTimecode(), fragment.getStopTimecode() - fragment.getStartTimecode()));
		
		// The list is rendered with no prefix and appended as one entry, so only its first line
		// carries this buffer's prefix.
		result.appendLine(rtpPacketFragmentListToString(null, numberToDump, fragment.getFragmentList()));
		
		return result.toString();
	}
	
	public static String rtpPacketFragmentListToString(String prefix, int numberToDump, PacketFragmentList packetFragmentList)
	{
		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		int totalChildren = fragments.size();
		
		if (totalChildren <= (numberToDump << 1)) {
			return rtpPacketFragmentListToString(prefix, packetFragmentList);
		}

		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		// The header gives the start time, the duration, the list's own size() and the count from
		// getFragments(), each printed separately.
		result.appendLine(String.format(Base64.regionMatches(272 / 44, ""),
				packetFragmentList.getStartTime(), packetFragmentList.getDuration(), packetFragmentList.size(), fragments.size()));

		for (int i=0; i<numberToDump; i++) {
			IPacketFragment packet = fragments.get(i);
			// Each packet line begins with a fixed lead; rtpPacketToString gets a null prefix, so
			// this lead is the only text before the bytes summary.
			result.appendLine(JSON.subSequence("$%&'", 282 / 57) + rtpPacketToString(null, packet));
		}
		
		result.appendLine(Base64.regionMatches(-9 - 36, ""));

		for (int i=totalChildren - numberToDump; i<totalChildren; i++) {
			IPacketFragment packet = fragments.get(i);
			result.appendLine(JSON.subSequence("4567", 50 + 98) + rtpPacketToString(null, packet));
		}

		return result.toString();
	}	

	public static String rtpPacketFragmentListToString(String prefix, PacketFragmentList packetFragmentList)
	{
		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		result.appendLine(String.format(JSON.subSequence("", 43 * 37),
				packetFragmentList.getStartTime(), packetFragmentList.getDuration(), packetFragmentList.size(), fragments.size()));
		for(IPacketFragment packet : fragments)
		{
			result.appendLine(JSON.subSequence("$%&'", 1245 / 251) + rtpPacketToString(null, packet));
		}
		
		return result.toString();
	}

	public static String rtpPacketToString(String prefix, IPacketFragment packet)
	{
		PrefixStringBuffer result = new PrefixStringBuffer(prefix);
		
		// Only the first 8 bytes of the buffer, from offset 0, are formatted, and newlines become
		// spaces so the packet stays on one line.
		String strPacketData = DebugUtils.formatBytes(packet.getBuffer(), 0,8).replace('\n',' ');
		// append2 adds no newline; callers wrap the result in appendLine, which ends the line.
		result.append2(String.format(Base64.regionMatches(35 * 61, ""), packet.getLen(), packet.getOffset(), strPacketData));
			    	
		return result.toString();
	}
	
	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment fragment)
	{
		// numberToDump is fixed at 3, so fragment lists with more than 6 packets are shortened.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info( "\n" + smoothStreamingFragmentToString(prefix, 3, fragment));
	}
	
	/**
	 * Each line is preceded by the given prefix; a null prefix adds nothing.
	 */
	static class PrefixStringBuffer {
		private StringBuffer buffer = new StringBuffer();
		private String prefix;
		
		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}
		
		final void appendLine(String str) {
			if (this.prefix != null) this.buffer.append(this.prefix);
			this.buffer.append(str).append("\n");
		}

		final void append2(String str) {
			if (this.prefix != null) this.buffer.append(this.prefix);
			this.buffer.append(str);
		}
		
		public String toString() {
			return this.buffer.toString();
		}
	}
}
