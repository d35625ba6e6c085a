/*
 * Turns a ShoutCast-style byte stream into header, metadata and audio-frame callbacks. addData is
 * the only entry point. Under a lock, it first collects a header that ends at a blank-line
 * terminator. After that, it alternates between metaInterval bytes of audio and length-prefixed
 * metadata chunks, and sends the audio to processMp3 or processAac according to the codec picked
 * from the header. Both audio paths append to one growable buffer, wait for 10 KiB before the
 * first sync, pass whole frames to the IShoutCastFrameReceiver and then compact what is left.
 * Repeated sync failures make addData queue a forced reset of the ShoutCastReceiver on a pool
 * thread, and all warnings share a five-second rate limit.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Runs receiver.forceReset on a handler-pool thread, so the reset happens outside the decoder
	 * lock; any exception it throws is swallowed.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Upper bound for a decoded MP3 frame length; a frame whose length is outside 1 to 2889 is
	 * treated as a lost sync.
	 */
	public static final int LARGEST_FRAMESIZE	= 2889;
	public static final int SYNCBLOCKSIZE = 10 * 1024;

	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * Shared by both the stream header and each metadata chunk: it turns true when the unit
	 * currently being read is complete, and addData clears it when the next metadata chunk is due.
	 */
	private boolean		headerComplete	= false;
	/**
	 * Header bytes already received without a terminator; readHeader prepends them to the next
	 * buffer.
	 */
	private byte[]		pendingHeader	= null;
	private byte[]		headerBytes		= null;
	/**
	 * Audio bytes from bufferLength onward are unused space; readPosition marks the first byte not
	 * yet consumed.
	 */
	private byte[]		audioBuffer		= null;
	private long		bufferLength	= 0;
	private long		readPosition	= 0;
	private MP3HeaderData	mp3Header		= new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;

	private ShoutCastReceiver	receiver			= null;

	/**
	 * Sliding four-byte window that processMp3 tests for an MP3 frame header.
	 */
	private byte[]		syncBuffer		= new byte[4];
	/**
	 * Guards the parsing state for addData and reset, so a reset cannot interleave with a
	 * half-processed buffer.
	 */
	private Object		lock			= new Object();
	/**
	 * While true, audio only accumulates until 10 KiB are buffered, and then a first-frame search
	 * sets readPosition.
	 */
	private boolean		needsFirstChunk	= true;

	private Map<String, String> headers		= new HashMap<String, String>();
	/**
	 * Audio bytes between metadata chunks; 0 means the stream carries no metadata, so every byte
	 * after the header is audio.
	 */
	private int						metaInterval	= 0;
	/**
	 * Audio bytes already passed on since the last metadata chunk; it never exceeds metaInterval.
	 */
	private int						metaOffset		= 0;

	/**
	 * True until the first header has been parsed; after that, an incomplete unit is always a
	 * metadata chunk.
	 */
	private boolean					readingHeader = true;
	private int						codecType	= SOUNDFORMAT_MP3;
	/**
	 * Lets the first AAC frame after construction or reset also be sent as codec configuration.
	 */
	private boolean					codecConfigPending = true;
	/**
	 * Time of the last reported warning, or -1 if none has been reported yet.
	 */
	private long lastWarningTime = -1;

	/**
	 * Counts MP3 and AAC sync failures together; after the sixth one, the process methods ask for
	 * a forced reset.
	 */
	private int							errorCount = 0;

    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
    	this.frameReceiver = frameReceiver;
		this.receiver = receiver;
    }
    
    /**
     * Rate-limits warnings to one every five seconds. For example, calls at 1000, 4000 and 6001
     * return true, false and true. A false result leaves lastWarningTime unchanged.
     */
    public boolean sendWarningReport(long testTime)
    {
		boolean report = false;
		if (lastWarningTime == -1)
		{
			report = true;
			lastWarningTime = testTime;
		}
		else if (testTime - lastWarningTime > 5000)
		{
			report = true;
			lastWarningTime = testTime;
		}
		
		return report;
    }
    
    /**
     * Returns the header, buffer and codec state to their initial values. readingHeader,
     * needsFirstChunk, metaInterval and the chunk fields keep their current values.
     */
    public void reset()
    {
    	synchronized (lock)
    	{
			headerComplete	= false;
			headerBytes		= null;
			pendingHeader	= null;
			audioBuffer		= null;
			bufferLength	= 0;
			readPosition	= 0;
			codecType		= SOUNDFORMAT_MP3;
			codecConfigPending = true;	
			// A fresh header object, so no decoded MP3 header fields carry over into the next
			// stream.
			mp3Header		= new MP3HeaderData();
    	}
    }
    
	/**
	 * Consumes the whole buffer in a loop. Each pass finishes the pending header or metadata
	 * chunk, then sends audio up to the next metadata boundary. For example, with metaInterval
	 * 8192, metaOffset 8000 and 500 bytes, 192 bytes go to the codec, metaOffset reaches 8192 and
	 * is cleared, and the next pass reads the remaining 308 bytes as a chunk whose first byte is
	 * its length.
	 */
	public void addData(byte[] buffer, int offset, int size)
	{
		boolean doForceReset = false;
    	synchronized (lock)
    	{
			try
			{
				int bytesRead = 0;
				do
				{
					if (!headerComplete)
					{
						if (readingHeader)
						{
							int readBytes = readHeader(buffer, offset + bytesRead, size - bytesRead);
							bytesRead += readBytes;
	
							if (headerComplete)
							{
								// The header decides codecType and metaInterval, so it must be
								// handled before any audio in this buffer is dispatched.
								handleHeader(headerBytes);
								readingHeader = false;
								// Also clears metaOffset, so counting toward the first metadata
								// chunk starts right after the header terminator.
								resetHeader();
							}
						}
						else
						{
							int readBytes = readChunk(buffer, offset + bytesRead, size - bytesRead);
							bytesRead += readBytes;
	
							if (headerComplete)
							{
								parseMetadata(headerBytes);
								resetChunk();
							}
						}
					}
	
					if (bytesRead < size)
					{
						if (metaInterval > 0)
						{
							int bytesAvailable = size - bytesRead;
							// Audio is capped at the bytes left before the next metadata chunk, so
							// chunk bytes never reach the codec.
							if (bytesAvailable >= metaInterval - metaOffset)
								bytesAvailable = metaInterval - metaOffset;
	
							if (bytesAvailable > 0)
							{
								switch (codecType)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(buffer, offset + bytesRead, bytesAvailable))
											doForceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(buffer, offset + bytesRead, bytesAvailable))
											doForceReset = true;
										break;
								}
								bytesRead += bytesAvailable;
								metaOffset += bytesAvailable;
							}
	
							// Once an interval is complete, clearing headerComplete makes the next
							// pass read a metadata chunk instead of audio.
							if (metaOffset == metaInterval)
							{
								headerComplete = false;
								metaOffset = 0;
							}
						}
						else
						{
							switch (codecType)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(buffer, offset + bytesRead, size - bytesRead))
										doForceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(buffer, offset + bytesRead, size - bytesRead))
										doForceReset = true;
									break;
							}
							bytesRead += (size - bytesRead);
						}
					}
				}
				while (bytesRead != size);
			}
			catch (Exception e)
			{
				// Any exception ends the loop, and the rest of this buffer is dropped, but the
				// lock is still released.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(21 * 7, ""), e);
			}
    	}
    	
    	// The reset is queued only after the lock is released, so the pool thread calling
    	// forceReset does not have to wait for this lock.
    	if (doForceReset)
    	{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.subSequence("", 577 / 92) + this.receiver.getStream().getName() + JSON.subSequence("", 59 * 5));
			}
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
	}

	private int			chunkLength	= -1;
	private byte[]		chunkBuffer	= null;
	private int			chunkPos	= 0;

	/**
	 * A chunkLength of -1 means the next byte read is a new chunk's length byte.
	 */
	private final void resetChunk()
	{
		chunkLength = -1;
		chunkBuffer = null;
		chunkPos = 0;
	}

	/**
	 * Reads a metadata chunk that may span several buffers. The first byte times 16 gives its
	 * length, so a byte of 2 means 32 payload bytes; a length byte of 0 completes the chunk at
	 * once with no payload. Returns the bytes consumed here, including the length byte.
	 */
	private final int readChunk(byte[] buffer, int offset, int size)
	{
		int bytesRead = 0;
		if (chunkLength == -1)
		{
			chunkLength = buffer[offset] & 255;
			chunkLength <<= 4; // chunk size stored in units of 16 bytes
			chunkBuffer = new byte[chunkLength];
			chunkPos = 0;
			bytesRead++;
			offset++;
			size--;
		}

		int bytesToCopy = size;
		if (bytesToCopy > chunkLength - chunkPos)
			bytesToCopy = chunkLength - chunkPos;

		if (bytesToCopy > 0)
		{
			System.arraycopy(buffer, offset, chunkBuffer, chunkPos, bytesToCopy);
			chunkPos += bytesToCopy;
			bytesRead += bytesToCopy;
		}

		if (chunkPos == chunkLength)
			headerComplete = true;

		return bytesRead;
	}

	/**
	 * Splits the chunk text into entries. Each entry whose separator index is past position 0
	 * becomes a label and payload, and one pair of enclosing single quotes is removed, so 'Song'
	 * becomes Song. The receiver is notified only if at least one pair is found.
	 */
	private final void parseMetadata(byte[] headerBytes)
	{
		if (chunkBuffer != null && chunkBuffer.length > 0)
		{
			try
			{
				Map<String, String> chunkMetaData = new HashMap<String, String>();
				String[] values = (new String(chunkBuffer, receiver.getCharacterEncoding())).split(JSON.subSequence("", 16 + 34));
				String p = null;
				for (int i = 0; i < values.length; i++)
				{
					p = values[i].trim();
					if (p.length() > 0)
					{
						int eq = p.indexOf("");
						if (eq > 0)
						{
							String payloadLabel = p.substring(0, eq);
							String payload = p.substring(eq + 1);
							if (payload.length() >= 2 && payload.charAt(0) == '\'' && payload.charAt(payload.length() - 1) == '\'')
								payload = payload.substring(1, payload.length() - 1);
							chunkMetaData.put(payloadLabel, payload);
						}
					}
				}

				if (chunkMetaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(chunkMetaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.subSequence("", 29 * 31), e);
			}
		}
	}

	/**
	 * Only the header bytes and the metadata offset are cleared; the parsed headers map stays,
	 * because processMp3 reads it later.
	 */
	private final void resetHeader()
	{
		headerBytes = null;
		metaOffset = 0;
	}

	/**
	 * Searches the pending bytes plus this buffer for one of three four-byte terminators built
	 * from CR and LF. It returns the bytes consumed from this buffer only. For example, with 10
	 * pending bytes, a 20-byte buffer and a terminator at index 12, headerBytes holds 12 bytes and
	 * the method returns 12 + 4 - 10 = 6.
	 */
	private final int readHeader(byte[] buffer, int offset, int size)
	{
		int skip = 0;
		byte[] tempbuf = null;
		if (pendingHeader != null)
		{
			skip = pendingHeader.length;
			tempbuf = new byte[pendingHeader.length + size];

			// copy previously saved partial header data
			System.arraycopy(pendingHeader, 0, tempbuf, 0, pendingHeader.length);

			// copy the data from the received buffer
			System.arraycopy(buffer, offset, tempbuf, pendingHeader.length, size);

			pendingHeader = null;
		}
		else
		{
			tempbuf = new byte[size];
			System.arraycopy(buffer, offset, tempbuf, 0, size);
		}

		int i;
		for (i = 0; i <= tempbuf.length - 4; i++)
		{
			if (tempbuf[i] == 13 && tempbuf[i + 1] == 10 && tempbuf[i + 2] == 13 && tempbuf[i + 3] == 10 || tempbuf[i] == 10 && tempbuf[i + 1] == 10 && tempbuf[i + 2] == 10
					&& tempbuf[i + 3] == 10 || tempbuf[i] == 13 && tempbuf[i + 1] == 13 && tempbuf[i + 2] == 13 && tempbuf[i + 3] == 13)
			{

				headerComplete = true;
				break;
			}
		}

		if (!headerComplete)
		{
			pendingHeader = tempbuf;

			// With no match the loop ends at length - 3, so this makes the return value length -
			// skip, which is the whole buffer.
			i--; // all received bytes are kept pending, since an end of header may span two buffers
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[i];
			System.arraycopy(tempbuf, 0, headerBytes, 0, i);
		}

		return i + 4 - skip;	// include end of header
	}

	/**
	 * Sets codecType and metaInterval before checking the status fields, so both still apply when
	 * the status or cause value is missing and the method returns early.
	 */
	private final void handleHeader(byte[] headerBytes)
	{
		Map<String, String> entries = parseHeaders(headerBytes);

		String status = entries.get(Base64.regionMatches(-57 - -55, ""));
		String cause = (String) entries.get(JSON.subSequence("", 114 + 107));

		String contentType = headers.get(JSON.subSequence("", 126 + 77));

		codecType = SOUNDFORMAT_MP3;
		// The codec defaults to MP3 and becomes AAC only when the header value, lowercased, starts
		// with the looked-up prefix.
		if (contentType != null && contentType.toLowerCase().startsWith(JSON.subSequence("", -10 + 122)))
			codecType = SOUNDFORMAT_AAC;

		String tempMetaInterval = null;
		metaInterval = 0;
		tempMetaInterval = (String) entries.get(Base64.regionMatches(21 * 17, ""));
		if (tempMetaInterval != null)
		{
			try
			{
				// A non-numeric value leaves metaInterval at 0, so the stream is then treated as
				// pure audio.
				metaInterval = Integer.parseInt(tempMetaInterval);
			}
			catch(Exception e)
			{
				
			}
		}

		if (status == null || cause == null)
			return;

		// When the status matches, the cause decides the outcome: one value redirects through the
		// receiver to the location header, another passes the entries on, and any other value only
		// logs a warning.
		if (status.toLowerCase().startsWith(Base64.regionMatches(95 + 56, "")))
		{

			if (cause.equals(JSON.subSequence("", 862 / 138)))
			{
				String tempUrlLocation = (String) entries.get(JSON.subSequence("", 53 * 21));
				if (tempUrlLocation != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches(1135/254, "") + this.receiver.getStream().getName() + JSON.subSequence("", 5 + 93) + tempUrlLocation);

					receiver.doRedirect(tempUrlLocation);
				}

			}
			else if (cause.equals(Base64.regionMatches(541/113, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches(20  - 12, "") + this.receiver.getStream().getName() + Base64.regionMatches(57 * 55,""));
				
				if (frameReceiver != null)
					frameReceiver.onHeaderData(entries);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches(27 * 21, "") + this.receiver.getStream().getName() + Base64.regionMatches(19 - 36, "") + cause);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.subSequence("", -47 - -15) + this.receiver.getStream().getName() + Base64.regionMatches(123 / 40, "") + entries.get(JSON.subSequence("", 56 - 21)));
			if (cause.startsWith(""))
			{
				if (frameReceiver != null)
					frameReceiver.onHeaderData(entries);
			}
		}
	}

	/**
	 * Fills the shared headers field again on each call and returns that same map, so later
	 * headers.get calls see these entries. The first non-empty line is split on spaces into three
	 * status parts; fewer parts raise an exception, which is logged, and any values stored before
	 * it are kept. Other lines are kept only when a split yields exactly two parts, with the key
	 * lowercased.
	 */
	private final Map<String, String> parseHeaders(byte[] headerBytes)
	{
		headers.clear();
		
		String[] headerLines = null;
		try
		{
			headerLines = new String(headerBytes, receiver.getCharacterEncoding())
				.replace(JSON.subSequence("", 6 + 86),"\n")
				.replace("\r", "\n")
				.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(6 - 14, ""), e);
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)	continue;
				// parse the status line
				if (i == 0)
				{
					try
					{
						String[] statusParts = headerLines[i].split(" ");
						// status line
						headers.put(JSON.subSequence("", 23*21), headerLines[i]);
						headers.put(JSON.subSequence("", 25-45), statusParts[0]);
						headers.put(Base64.regionMatches(124 + 113, ""), statusParts[1]);
						headers.put(Base64.regionMatches(101 - 9, ""),statusParts[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(1 - 55, ""), e);
					}
				}
				else
				{
					try
					{
						String[] keyValPair = headerLines[i].split(Base64.regionMatches(112 - 8, ""));
						if (keyValPair.length != 2)
							keyValPair = headerLines[i].split("");

						if (keyValPair.length == 2)
							headers.put(keyValPair[0].toLowerCase(), keyValPair[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(322/50, ""), e);
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Copies bytes from audioBuffer and advances readPosition; the caller must first make sure
	 * that length bytes are available.
	 */
	private final void copyBuffered(byte[] targetBytes, int offset, int length)
	{
		System.arraycopy(audioBuffer, (int)readPosition, targetBytes, offset, length);
		readPosition += length;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long position)
	{
		readPosition = position;
	}

	private final long getAvailable()
	{
		return bufferLength - readPosition;
	}
	
    /**
     * Builds the receiver's MP3 frame description. The channel count comes from the header mode,
     * and rate bits are ORed onto the base value 34. For example, stereo at 44100 Hz gives 34 + 1
     * = 35, then 35 | 0x0c = 47; mono at 22050 gives 34 | 0x08 = 42. audioCfg holds the header
     * integer in big-endian order.
     */
    private final void emitMp3Frame(MP3HeaderData mp3Header, int header, int bytesToRead)
    {
    	int channels = 0;
    	int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
    	int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
    	
		// mode 3 is single channel, the other modes carry two channels
		switch (mp3Header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}

		byte[] audioCfg = new byte[4];
		byte[] soundProperties = new byte[1];
		// MP3 sound format with 16-bit samples
		soundProperties[0] = 34;

		soundProperties[0] += (channels - 1);

		if (sampleRate > 22050)
			soundProperties[0] |= 0x0c;
		else if (sampleRate > 11025)
			soundProperties[0] |= 0x08;
		else if (sampleRate > 8000)
			soundProperties[0] |= 0x04;

		audioCfg[3] = (byte)(0xFF & header);
		audioCfg[2] = (byte)(0xFF & header >> 8);
		audioCfg[1] = (byte)(0xFF & header >> 16);
		audioCfg[0] = (byte)(0xFF & header >> 24);

		byte[] frameData = new byte[bytesToRead];
		// The frame bytes directly follow the four sync bytes already consumed, so readPosition
		// already points at them.
		copyBuffered(frameData, 0, bytesToRead);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, channels, audioCfg, soundProperties, frameData);
   }

    /**
     * Appends the data, then emits each complete AAC frame that starts at readPosition. The
     * receiver gets the shared buffer and an offset rather than a copy, and the array is compacted
     * in place once the loop ends. A frame that does not fully fit stays at the start of the
     * buffer for the next call.
     */
    private final boolean processAac(byte[] buffer, int offset, int size)
	{
    	boolean keepGoing = true;
    	try
    	{
    		if (audioBuffer == null)
				audioBuffer = new byte[size];

			// grow the buffer
			if (audioBuffer.length < bufferLength + size)
			{
				byte[] varBuffer = new byte[(int)(bufferLength + size)];
				System.arraycopy(audioBuffer, 0, varBuffer, 0, (int)bufferLength);
				audioBuffer = varBuffer;
			}

			// copy the incoming data to the buffer
			System.arraycopy(buffer, offset, audioBuffer, (int)bufferLength, size);
			bufferLength += size;

			if (needsFirstChunk)
			{
				if (bufferLength < 10 * 1024)
					return keepGoing;
				
				// decode the first chunk
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength));
				needsFirstChunk = false;
			}
			
			int framesProcessed = 0;
			long bytesAvailable = 0;
			while ((bytesAvailable = getAvailable()) >= 7)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				
				if (aacFrame == null)
				{
					// A failed frame decode forces a new first-chunk search on the next call,
					// which again waits for 10 KiB.
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.subSequence("", 11 * 31) + this.receiver.getStream().getName() + JSON.subSequence("", -18 - -41));
						}
						keepGoing = false;
					}
					else if (sendWarningReport(System.currentTimeMillis()))
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.subSequence("", 5 * 25)  + this.receiver.getStream().getName() + Base64.regionMatches(47 * 35, ""));
					}

					break;
				}
				if (bytesAvailable < aacFrame.getSize())
				{
					break;
				}
					
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPosition());
				
				setReadPosition(getReadPosition() + aacFrame.getSize());
				framesProcessed++;
			}

			if (framesProcessed > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// trim the buffer
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength - readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
    	}
    	catch (Exception e)
    	{
	    	if (sendWarningReport(System.currentTimeMillis()))
	    	{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches(3 * 27, "") + offset + Base64.regionMatches(27 - 33, "") + size + Base64.regionMatches(42 + 85, ""), e);
	    	}
    	}
    	
    	return keepGoing;
	}

	/**
	 * Slides a four-byte window through the buffer until it finds a valid MP3 header, then emits
	 * the frameLength bytes that follow. Each frame needs frameLength + 4 bytes after its header,
	 * because the next header is loaded into the window right after it. Returns false once the
	 * shared error count passes five.
	 */
	private final boolean processMp3(byte[] buffer, int offset, int size)
	{
    	boolean keepGoing = true;
    	try
    	{
			if (audioBuffer == null)
				audioBuffer = new byte[size];

			// grow the buffer
			if (audioBuffer.length < bufferLength + size)
			{
				byte[] varBuffer = new byte[(int)(bufferLength + size)];
				System.arraycopy(audioBuffer, 0, varBuffer, 0, (int)bufferLength);
				audioBuffer = varBuffer;
			}

			// copy the incoming data to the buffer
			System.arraycopy(buffer, offset, audioBuffer, (int)bufferLength, size);
			bufferLength += size;

			// locate the first frame if needed
			if (needsFirstChunk)
			{
				if (bufferLength < 10 * 1024)
					return keepGoing;
				
				int bitrate = -1;
				// The parsed header value is passed on as a bitrate hint for the first-frame
				// search; a missing or non-numeric value gives -1.
				String strBitrate = headers.get(Base64.regionMatches(422/133, ""));
				if (strBitrate != null)
				{
					try { 
						bitrate = Integer.parseInt(strBitrate);
					}
					catch(Exception e) { 
						bitrate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.regionMatches(39 - 46, "") + strBitrate);
						
					}
				}
				
				int firstFrameOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, bitrate);
				// A negative result from the search is clamped, so decoding then starts at the
				// buffer's beginning.
				if (firstFrameOffset < 0)
					firstFrameOffset = 0;

				setReadPosition(firstFrameOffset);
				needsFirstChunk = false;
			}
			
			long bytesAvailable = getAvailable();
			int frameCount = 0;
			if (bytesAvailable >= 4)
			{
				copyBuffered(syncBuffer, 0, 4);
				bytesAvailable -= 4;
				while (true)
				{
					int packet = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
					if (packet != 0)
					{
						MP3BufferedDecoder.decodeHeader(packet, 0, mp3Header);
						
						int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int sampleLength = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitsPerSlot = mp3Header.bitrate_instant();
						
						// A decoded length or rate that is out of range counts as lost sync. The
						// bytes consumed so far are trimmed, and the next call searches again once
						// 10 KiB are buffered.
						if (frameLength > LARGEST_FRAMESIZE || frameLength <= 0 || bitsPerSlot <= 0 || sampleLength <= 0)
						{
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches(46 - 11, "") + this.receiver.getStream().getName() + JSON.subSequence("", 41 * 17));
								}
								keepGoing = false;
							}
							else if (sendWarningReport(System.currentTimeMillis()))
							{
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.subSequence("", 494/126) + this.receiver.getStream().getName() + JSON.subSequence("", 661/134));
							}

							break;
						}
						else if (frameLength + 4 > bytesAvailable)
						{
							// need more data for full frame
							setReadPosition(getReadPosition() - 4);
							break;
						}

						emitMp3Frame(mp3Header, packet, frameLength);
						frameCount++;
						
						// Fills positions 1 to 3 with the bytes after the frame; the shift below
						// drops position 0 and reads one more byte, so the window holds the next
						// four bytes.
						copyBuffered(syncBuffer, 1, 3);
						bytesAvailable -= frameLength + 3;
					}
					else
					{
				    	if (sendWarningReport(System.currentTimeMillis()))
				    	{
				    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.subSequence("", -14 - -17) + this.receiver.getStream().getName() + Base64.regionMatches(349/53, ""));
				    	}
					}
					
					// The window shifts by one byte at a time, and an unsynced byte is skipped
					// with at most one rate-limited warning. The loop stops when no unread bytes
					// are left.
					if (bytesAvailable == 0)
						break;

					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyBuffered(syncBuffer, 3, 1);
					bytesAvailable--;
				}
			}
			// onTrim is sent only after at least one frame, before the buffer is compacted.
			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// trim the buffer
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength - readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
    	}
    	catch(Exception e)
    	{
	    	if (sendWarningReport(System.currentTimeMillis()))
	    	{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.subSequence("", 90 + 103) + offset + JSON.subSequence("", 48 - 17) + size + Base64.regionMatches(21 + 32, ""), e);
	    	}
    	}
    	
    	return keepGoing;
	}
}
