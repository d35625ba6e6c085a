/*
 * Turns DVR packet holders into transport-stream or audio-only blocks for one chunk and hands them
 * to a chunk packetizer. init builds a header block, whose kind depends on the chunk mode, and
 * queues it. addToChunk converts audio groups or video packets through a live packetizer and
 * queues each result. queueHolder keeps one block pending so a chunk encryptor can be told whether
 * it is encrypting the final block, and writeHolder then updates the chunk's counters and appends
 * the bytes. The header's encryption flag comes from whatever encryptor is set when init runs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Passed as the first format argument of the encryption error log message in queueHolder.
	 */
	private static final Object logFormatArg = Base64.regionMatches(120, "");
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	/**
	 * The single block held back by queueHolder; null when nothing is waiting to be written.
	 */
	private CupertinoTSHolder pendingHolder = null;

	private LiveStreamPacketizerCupertinoChunk chunkPacketizer;
	private DvrPlayerAdapterContextCupertino adapterContext;
	private int chunkMode;
	private int chunkIndex;
	private MediaCodecInfoVideo videoCodecInfo;
	private int codecId;
	private MediaCodecInfoAudio audioCodecInfo;
	
	private ICupertinoEncryptor encryptor;
	/**
	 * Static, so it is shared by every instance: at most eight encryption failures are logged in
	 * total.
	 */
	private static int encryptErrorCount = 0;
	
	public DvrCupertinoTSPacketizer()
	{
	}
	
	/**
	 * The header block gets chunkDuration as its timecode and chunkDuration*90 as its 90-based
	 * timecode, e.g. 10000 becomes 900000.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunkPacketizer, DvrPlayerAdapterContextCupertino adapterContext, int chunkMode, int chunkIndex, MediaCodecInfoVideo videoCodecInfo, int codecId, MediaCodecInfoAudio audioCodecInfo, long chunkDuration)
	{
		this.chunkPacketizer = chunkPacketizer;
		this.adapterContext = adapterContext;
		this.chunkMode = chunkMode;
		this.chunkIndex = chunkIndex;
		this.videoCodecInfo = videoCodecInfo;
		this.codecId = codecId;
		this.audioCodecInfo = audioCodecInfo;
	
		byte[] headerBytes = createHeaderBytes(this.adapterContext, this.chunkMode, this.chunkIndex, this.videoCodecInfo, this.codecId, this.audioCodecInfo, chunkDuration);

		// createHeaderBytes returns null for chunk modes other than 1 to 4, so no header is queued
		// for them.
		if (headerBytes != null)
			queueHolder(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, chunkDuration, chunkDuration*90L), false);
	}
	
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		// A sample encryptor works inside the live packetizer; any other encryptor clears it
		// there, and a chunk encryptor is applied to whole blocks in queueHolder.
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}
	
	/**
	 * Type 8 is audio, 9 is video and 18 is ignored; a null holder queues nothing and leaves the
	 * pending block in place.
	 */
	public void addToChunk(CupertinoPacketHolder holder, int audioFormat)
    {
    	if (holder == null || packetizer == null)
    		return;
    	
		CupertinoTSHolder tsholder = null;
	
		if (holder.getType() == 8)
		{
			byte[] packet = null;
	    	// audioFormat 2, 3 and 4 select MP3, AAC and AC3 output; any other value yields TS
	    	// packets.
	    	if (audioFormat == 2)
	    		packet = packetizer.audioPacketsToMP3(holder.getHolders());
			else if (audioFormat == 3)
				packet = packetizer.audioPacketsToAAC(holder.getHolders());
			else if (audioFormat == 4)
				packet = packetizer.audioPacketsToAC3(holder.getHolders());
			else
				packet = packetizer.audioPacketsToTS(holder.getHolders());

	    	if (packet != null)
	    	{
	    		tsholder = new CupertinoTSHolder(8,holder.getCodec(),packet,0,packet.length, holder.getTimecode(),holder.getTimecode90());
	    		tsholder.setDataLen(holder.getDataLen());
	    	}
	    	
    		// A null result still flushes the held block, and the chunk encryptor is told that
    		// block is the last one.
    		queueHolder(tsholder, false);
	    	
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
			{
				// Codec configuration is consumed by the live packetizer and produces no block.
				packetizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] packet = packetizer.videoPacketToTS(holder);
		    	if (packet != null)
		    	{
		    		tsholder = new CupertinoTSHolder(9,holder.getCodec(),packet,0,packet.length, holder.getTimecode(),holder.getTimecode90());
		    		tsholder.setDataLen(holder.getDataLen());
		    		// The key flag is carried so writeHolder can count keyframes.
		    		tsholder.setKey(holder.isKey());
		    	}	    		

	    		queueHolder(tsholder, false);
			}
		}
		else if (holder.getType() == 18)
		{
			
		}
    }

	private final byte[] createHeaderBytes(DvrPlayerAdapterContextCupertino adapterContext, int chunkMode, int chunkIndex, MediaCodecInfoVideo videoCodecInfo, int codecId, MediaCodecInfoAudio audioCodecInfo, long chunkDuration)
	{
		byte[] headerBytes = null;
		boolean useEncryption = encryptor != null && encryptor.isSampleEncryptor();
	   	if (chunkMode == 1)
        {
			// With a null context the counters are not reset.
			if (adapterContext != null && adapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			headerBytes = packetizer.getTSHeader(chunkIndex, videoCodecInfo, codecId, audioCodecInfo, useEncryption);
        }
		else if (chunkMode == 3 || chunkMode == 2 || chunkMode == 4)
		{
			// The ID3 header gets the duration scaled by 90, like the header timecode in init.
			headerBytes = CupertinoPacketizerLive.getAudioID3TagHeader(chunkDuration*90L,codecId, audioCodecInfo, useEncryption);
		}
		
		return headerBytes;
	}
	
	// Holds back one block so the chunk encryptor can be told which block is the last one
	final void queueHolder(CupertinoTSHolder newholder, boolean isEnd)
	{
		// Each call writes the previously held block and holds the new one. Example: header H,
		// then audio A1 writes H with last=false and holds A1; a later call with null writes A1
		// with last=true.
		if (pendingHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] chunkBytes = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				byte[] newChunkBytes = null;
				try
				{
					// The last flag depends only on newholder being null, not on isEnd.
					newChunkBytes = encryptor.encryptChunk(chunkBytes,offset,len,(newholder == null));
				}
				catch(Exception e)
				{
					if (encryptErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("",3), logFormatArg,offset,len,e.getMessage()),e);
						encryptErrorCount++;
					}
				}

				// If encryption threw, newChunkBytes stays null and the block is written
				// unchanged.
				if (newChunkBytes != null)
				{
					pendingHolder.setBlock(newChunkBytes);
					// The encrypted array is a fresh block, so the offset restarts at 0 and the
					// length follows the new size.
					pendingHolder.setOffset(0);
					pendingHolder.setLen(newChunkBytes.length);
				}
			}
			
	    	writeHolder(pendingHolder);
			pendingHolder = null;
		}
		
		pendingHolder = newholder;
	}

	private final void writeHolder(CupertinoTSHolder holder)
	{
		// Without a chunk packetizer, blocks are dropped without counting.
		if (chunkPacketizer == null || holder == null)
			return;
		
    	byte[] bytes = holder.getBlock();
    	switch(holder.getType())
    	{
	    	case 8:
	    		chunkPacketizer.incAudioCount();
	    		break;
	    	case 9:
	    		chunkPacketizer.incVideoCount();
	    		if (holder.isKey())
	    			chunkPacketizer.incVideoKeyCount();
	    		break;
	    	default:
	    		break;
    	}
    	
    	int offset = holder.getOffset();
    	int len = holder.getLen();
    	chunkPacketizer.addBlock(bytes,offset,len);
		// Adds the source payload length copied from the packet holder, not the length of the
		// written block.
		chunkPacketizer.incDataSize(holder.getDataLen());
	}
	
	public void setVideoPID(int pid)
	{
		if (packetizer != null)
			packetizer.setVideoPID(pid);
	}
	public void setAudioPID(int pid)
	{
		if (packetizer != null)
			packetizer.setAudioPID(pid);
	}
	public void setDataPID(int pid)
	{
		if (packetizer != null)
			packetizer.setDataPID(pid);
	}
	
	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}
	
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}
	
}
