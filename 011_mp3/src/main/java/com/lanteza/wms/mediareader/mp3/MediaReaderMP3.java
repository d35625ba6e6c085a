/*
 * Streams an MP3 file as audio packets. init builds a random-access reader inside a scheduled
 * read-ahead wrapper. open hands that wrapper to a javazoom Bitstream, and readMetadata probes the
 * first frame to derive duration, the one-byte audio tag header and serialized AMF metadata, with
 * ID3 tags read through a second reader. seek turns a millisecond time into a byte offset and
 * sample index, setStreamPosition applies it to the wrapper and currentSample, and each
 * writePackets call pulls frames from the Bitstream and emits them either as headered bytes on an
 * output stream or as AMFPacket objects. setMediaReaderItem must precede init and init must
 * precede open; per-frame work synchronizes on lock, which init replaces with the stream object
 * when one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Size of the block read after an estimated seek offset to find the next frame sync; seek
	 * shortens it to the bytes left in the file when the block would run past the end.
	 */
	public static final int SYNCBLOCKSIZE = 10*1024;
	
	/**
	 * Raw reader opened in open. The Bitstream reads only through fileReader below, so playback
	 * seeks go to fileReader while getLength, getPath and getStreamPosition query this reader.
	 */
	protected IRandomAccessReader fileStream= null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream when one is supplied, so open, close, rewind and the
	 * per-frame body of both writePackets variants share the stream's monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.regionMatches(-53 - -28, "");
	protected String mediaReaderExt = JSON.subSequence("", 217 / 37);

	/**
	 * Buffers reused for every frame: syncHeader takes the 4 header bytes of the current frame and
	 * packetHeader the single tag byte sent before them. workBuffer holds up to 12 bytes of chunk
	 * header: 1 id byte, 3 timecode, 3 size, 1 type and 4 source id.
	 */
	protected byte[] syncHeader;
	protected byte[] packetHeader;
	protected byte[] workBuffer;
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	/**
	 * Set from the first frame by readMetadata and reset by close. duration is in milliseconds and
	 * stays -1 until a probe has run, which getDuration uses as its cache test.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * streamSize is the audio byte span: the file length minus headerOffset, where the first frame
	 * starts, and minus tailOffset, the bytes after the last frame.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers=3;
	
	/**
	 * Serialized AMF lists wrapped in ByteBuffers. decodeID3V2Tags resets the list and adds the
	 * tag list, and readMetadata appends the duration list afterwards, so tags come first when
	 * both exist.
	 */
	protected List metaData = null;
	
	/**
	 * When true, both writePackets variants report end of stream at once, so only the metadata
	 * reaches the client.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.regionMatches(-20 + 124, "");
	/**
	 * Sample index of the next frame to write. It advances by samplesPerFrame per frame and is set
	 * by setStreamPosition, and every packet timecode is derived from it through sample2TC.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	
	/**
	 * setProperties re-derives readAheadTrigger as half the configured size unless its own
	 * property overrides it, e.g. a readAheadSize of 32768 gives 16384.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.regionMatches(63 * 63, "");
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When enabled for constant-bitrate files, the frame count is re-estimated from the measured
	 * average size of the first calculateMoreAccurateFrameWindow + 1 frames instead of from the
	 * first header alone.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	
	/**
	 * Keyed by ID3 picture type, so a later picture frame of the same type replaces an earlier one
	 * in the map.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * The starting tag byte equals what readMetadata computes for stereo at 32000 Hz or more: 0x22
	 * + 1, then | 0xC, gives 0x2F. open recomputes it from the actual first frame.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		
		packetHeader[0] = 0x2F;
	}
	
	/**
	 * Must run before init, which passes randomAccessReaderClass, readAheadSize and
	 * readAheadTrigger to the reader factory and the read-ahead wrapper. Absent properties keep
	 * the current field values, except justID3Tags, which falls back to false.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(JSON.subSequence("", 27 * 13), false);
		readID3Tags = props.getPropertyBoolean(JSON.subSequence("", 797 / 125), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(JSON.subSequence("", 6 + 76), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.regionMatches(781 / 149, ""), readAheadSize);
		// The trigger is re-derived from the new size first, so a configured size without a
		// configured trigger still gets half of it.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(JSON.subSequence("", 42 + 48), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(3 * 49, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(JSON.subSequence("", 984 / 199), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.regionMatches(242 / 80, ""), calculateMoreAccurateFrameWindow);

		// Each effective setting is logged only when debug logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 32 - 18) + readAheadSize);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(45 * 15, "") + readAheadTrigger);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(33 * 57, "") + justID3Tags);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 5 - -23) + readID3Tags);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(383 / 68, "") + readAttachedPictures);
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(5 - 36, "") + randomAccessReaderClass);
		}
	}
	
	/**
	 * init reads the file extension from this item, so it must be set before init.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Only creates the reader objects; no file is opened until open. Read-ahead settings are
	 * captured into the wrapper here, so later setProperties calls do not change this wrapper.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		
		// store stream
		this.stream = stream;
		
		lock = stream != null ? stream : lock; 
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, readAheadSize, readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Closing first resets every header value before the new probe. A failure while opening or in
	 * readMetadata, which throws when no positive duration results, is logged once per error run,
	 * and the metadata-extracted notification is then skipped.
	 */
	public void open(String contentPath, String prefix)
	{
		synchronized (lock)
		{
			// open the file
			if (this.fileStream.isOpen())
				close();

			try
			{
				// The raw reader opens before the wrapper that reads from it. The Bitstream is
				// built on the wrapper, so frame reads go through the read-ahead buffer.
				this.fileStream.open();
				fileReader.open();
				this.bitstream = new Bitstream(fileReader);

				// Cleared once the file opens, so errors from this file's probe are reported even
				// if an earlier open already logged one.
				this.errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				this.readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 15 * 51), e);
				this.errorReported = true;
			}
		}
	}

	/**
	 * Each reader closes in its own try, so a failure in one does not leave the others open. The
	 * Bitstream goes first because it reads through the wrapper, which in turn reads from
	 * fileStream.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (this.bitstream != null)
					this.bitstream.close();
				this.bitstream = null;

				try
				{
					if (this.fileReader != null)
					{
                    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(7 * 15, ""));
                    	
						this.fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 1019 / 191), e);
				}
				try
				{
					if (this.fileStream != null)
					{
                    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1569 / 254, ""));
                    	
						this.fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", -45 - 34), e);
				}

				// reset header values
				this.frequency = 0;
				// Resetting duration to -1 makes writePackets report end of stream and makes
				// getDuration probe again until the next open. channels, layers and isVBR keep
				// their values until the next probe overwrites them.
				this.samplesPerFrame=0;
				this.streamSize=0;
				
				this.maxFrames = 0;
				this.headerOffset = 0;
				this.tailOffset = 0;
				this.duration = -1;
				this.length = 0;
				this.bitrate = 0;
			}

			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(1633 / 235, ""), e);
		}
	}

	public boolean isOpen()
	{
		if (this.fileStream != null)
			return this.fileStream.isOpen();
		return false;
	}

	/**
	 * Probes the file in steps that each have their own error handling: first-frame header values,
	 * an optional measured frame count, the duration metadata entry, and the tag byte. It throws
	 * only at the end, when no positive duration was found, and open catches that.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			// header_pos and tail_size are read right after this first frame, so headerOffset
			// marks where the audio begins and leading tag data is left out of streamSize.
			Header fhdr = bitstream.readFrame();
			if (fhdr != null)
			{
				this.frequency = fhdr.frequency();
				this.bitrate = fhdr.bitrate();
				this.samplesPerFrame = fhdr.samples_per_frame();
				this.headerOffset = bitstream.header_pos();
				this.tailOffset = bitstream.tail_size();
				this.streamSize = length - headerOffset - tailOffset;
				this.isVBR = fhdr.vbr();
				this.maxFrames = fhdr.max_number_of_frames((int) streamSize);
				// Duration in ms is samples divided by rate, e.g. 10000 frames of 1152 samples at
				// 44100 Hz give 1000 * 1152 * 10000 / 44100 = 261224.49, rounded to 261224.
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames / frequency));
				else
					duration = 0;
				
				// Modes 0 to 2 all carry two channels and mode 3 is mono; any other value leaves
				// channels from the previous probe.
				switch (fhdr.mode())
				{
				case 0:
					channels = 2; // Stereo
					break;
				case 1:
					channels = 2; // Joint
					break;
				case 2:
					channels = 2; // Dual channel
					break;
				case 3:
					channels = 1; // Mono
					break;
				}
				layers = fhdr.layer();

				// Tags are parsed through a separate reader, so the Bitstream keeps its position;
				// decodeID3V2Tags also replaces metaData.
				if (readID3Tags)
				{
					decodeID3V2Tags();
				}
				
				// closeFrame releases the frame just read so the next readFrame moves on to the
				// following frame.
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 63 * 29), e);
			errorReported = true;
		}
		
		// filepos holds the pointer before each readFrame, and from the second pass on, the bytes
		// consumed by the previous frame are added to size. The loop stops after
		// calculateMoreAccurateFrameWindow + 1 measured frames (101 by default) or at end of
		// stream.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				
				long filepos = -1;
				
				int size = 0;
				int i = 0;
				while(true)
				{
					if (filepos > 0)
					{
						size += (fileReader.getFilePointer() - filepos);
						i++;
						
						if (i > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filepos = fileReader.getFilePointer();
					
					if (bitstream.readFrame() == null)
						break;
					
					bitstream.closeFrame();
				}
				if (i > 0)
				{
					// Example: 101 frames totalling 42218 bytes average 418 bytes, so a streamSize
					// of 4,180,000 yields 10000 frames, and the duration is recomputed from that
					// count.
					double avgSize = (double)size/i;
					if (avgSize > 0)
					{
						maxFrames = (int)Math.round(streamSize / avgSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames / frequency));
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(-29 - 25, ""), e);
				errorReported = true;
			}
		}
		
		// The duration entry is appended after any tag list. It holds the duration in seconds, a
		// fixed string value, the frequency when known, and streamSize * 1000 / (duration * 1024)
		// in truncated long arithmetic; 4,180,000 bytes over 261224 ms give 15.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
	        AMFDataObj metaArray = new AMFDataObj();
	        metaArray.put(JSON.subSequence("", -40 - -28), new AMFDataItem((double)duration/1000));
	        metaArray.put(Base64.regionMatches(45 * 11, ""), new AMFDataItem(Base64.regionMatches(43 * 41, "")));
	        if (frequency > 0)
	        	metaArray.put(Base64.regionMatches(39 + 53, ""), new AMFDataItem(frequency));
	        if (streamSize > 0 && duration > 0)
	        	metaArray.put(JSON.subSequence("", -66 - -2), new AMFDataItem((streamSize*1000)/(duration*1024)));
	        
	        AMFDataList rtmpDataList = new AMFDataList();
	        rtmpDataList.add(new AMFDataItem(Base64.regionMatches(1710 / 249, "")));
	        rtmpDataList.add(metaArray);

	        byte[] metaBytes = rtmpDataList.serialize();
			metaData.add(ByteBuffer.wrap(metaBytes));
		}
		
		try
		{
	        // The probe has consumed frames, so rewind is called before the tag byte is computed
	        // and before any frame is written.
	        bitstream.rewind();
	
	        // Tag byte: base 0x22, plus 1 for stereo, with bits 2-3 set by rate class: 0xC from
	        // 32000 Hz, 0x8 from 22050, 0x4 from 11025, none below. Mono at 22050 Hz gives 0x22 |
	        // 0x8 = 0x2A.
	        packetHeader[0] = 0x22;
	        packetHeader[0] += channels-1;
	
	        if (frequency >= 32000)
	            packetHeader[0] |= 0xC;
	        else if (frequency >= 22050)
	            packetHeader[0] |= 0x8;
	        else if (frequency >= 11025)
	            packetHeader[0] |= 0x4;
	        // When the client passes the version test, the byte becomes 0x2E, with bit 0 set for
	        // two or more channels and the rate class dropped.
	        if (isConfigDecodeCapable(stream))
	        {
	            packetHeader[0] = 0x2E;
	            if (channels >= 2)
	                packetHeader[0] |= 1;
	        }
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 721 / 205), e);
			this.errorReported = true;
		}
		
		// Thrown after the tag byte and metadata are set, so open logs it; writePackets then
		// returns at once because duration is not positive.
		if (this.duration <= 0)
			throw new Exception(Base64.regionMatches(1390 / 215, "")+this.mediaName);
	}
	
	/**
	 * Returns false without a stream or client; otherwise true when the client's testFlashVersion
	 * result for the given array is zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
			    int fv[] = {  };
			    int result = client.testFlashVersion(fv);
			    return result >= 0;
			}
		}
		return false;
	}	
	
	
	/**
	 * Collects ID3v2 frames and ID3v1 fields into one AMF object, renames keys through the virtual
	 * host's tag map and stores attached pictures. metaData is replaced by one serialized list
	 * when any tag was found. The method opens its own reader, catches every failure so a bad tag
	 * never fails open, and closes that reader at the end.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3FileReader = null;
		
		try
		{
			mp3FileReader = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mp3FileReader.open();
			
			int tagCount=0;
			AMFDataObj id3Tags = new AMFDataObj();
	
			MP3File mp3file = new MP3File(mp3FileReader, false);
			if (mp3file != null)
			{
				Map mp3TagMap = null;
				
				// Without a stream an empty map is used, so every tag keeps its raw identifier as
				// its key.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				
				if (mp3file.hasID3v2Tag())
				{
					Iterator iter = mp3file.getID3v2Tag().iterator();
					
					// Each frame has its own try, so a frame that fails to decode is logged and
					// skipped while the remaining frames are still read.
					while (iter.hasNext())
					{
						
						String textId = JSON.subSequence("", 33 * 37);
						String textValue = Base64.regionMatches(-47 - 49, "");
						
						try 
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)iter.next(); 
							AbstractMP3FragmentBody body = frame.getBody();
							
							if (body != null)
							{
								textId = frame.getIdentifier();
								
								String baseTextId = textId;
								// Map lookups and the picture test use only the first four
								// characters of the identifier, while unmapped tags are stored
								// under the full identifier.
								if (baseTextId.length() > 4)
									baseTextId = baseTextId.substring(0, 4);
						
								textValue = body.getBriefDescription();
								
								if (textValue != null)
								{
									// searching for attached pictures
									if (readAttachedPictures && baseTextId.equals(JSON.subSequence("", 818 / 186)))
									{
										// Defaults apply when a field is missing: encoding 0 and
										// picture type 0x10. A failure reading the body fields
										// leaves the rest at these defaults or null, and a picture
										// is stored only when image data was found.
										int textEncoding = 0;
										int pictureType = 0x10;
										String mimeType = null;
										String description = null;
										byte[] imageData = null;
										
										try 
										{
											Long textEncodingObj = (Long)body.getObject(JSON.subSequence("", 33 * 51));
											if (textEncodingObj != null)
												textEncoding = textEncodingObj.intValue();
											
											Long pictureTypeObj = (Long)body.getObject(Base64.regionMatches(650 / 97, ""));
											if (pictureTypeObj != null)
												pictureType = pictureTypeObj.intValue();
											
											mimeType = (String)body.getObject(JSON.subSequence("", 37 - -26));
											description = (String)body.getObject(Base64.regionMatches(1237 / 191, ""));
											imageData = (byte[])body.getObject(Base64.regionMatches(360 / 117, ""));
										}
										catch (Exception e)
										{
										}
										
										if (imageData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
											attachedPicture.setTextEncoding(textEncoding);
											attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(imageData);
											if (mimeType != null)
												attachedPicture.setMimeType(mimeType);
											if (description != null)
												attachedPicture.setDescription(description);
											attachedPictures.put(new Integer(pictureType), attachedPicture);
										}								
									}
									
									// A mapped tag is stored under its configured name when the
									// map entry has one; otherwise, and for unmapped tags, the
									// full frame identifier is the key.
									Map tagAttribs = (Map)mp3TagMap.get(baseTextId);
									if (tagAttribs != null)
									{
										String tagName = (String)tagAttribs.get(JSON.subSequence("", 93 + 50));
										if (tagName != null)
										{
											id3Tags.put(tagName, new AMFDataItem(textValue));
											tagCount++;
										}
										else
										{
											id3Tags.put(textId, new AMFDataItem(textValue));
											tagCount++;
										}
									}
									else
									{
										id3Tags.put(textId, new AMFDataItem(textValue));
										tagCount++;
									}
								}
							}
						}
						catch (java.lang.UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 35 * 29)+textId+Base64.regionMatches(-28 + 58, "")+textValue+JSON.subSequence("", -43 - 40)+e.toString(), e);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 57 * 57)+textId+Base64.regionMatches(29 * 59, "")+textValue+JSON.subSequence("", 60 - 23), e);
						}
					}
	
				}
	
				// Each ID3v1 field is handled in its own try and only when non-empty; its key is a
				// fixed identifier, looked up in the same tag map.
				if (mp3file.hasID3v1Tag())
				{
					AbstractID3v1 mp3tag = mp3file.getID3v1Tag();
					try 
					{
						if (mp3tag.getSongTitle() != null && mp3tag.getSongTitle().length() > 0)
						{
							String textId = JSON.subSequence("", 45 * 39);
							String textValue = mp3tag.getSongTitle();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(Base64.regionMatches(-42 - -40, ""));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(117 - 107, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 119 + 56), e);
					}
	
					try 
					{
						if (mp3tag.getLeadArtist() != null && mp3tag.getLeadArtist().length() > 0)
						{
							String textId = JSON.subSequence("", 76 - 3);
							String textValue = mp3tag.getLeadArtist();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(Base64.regionMatches(45 * 17, ""));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 51 * 59)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 59 * 27), e);
					}
	
					try 
					{
						if (mp3tag.getAlbumTitle() != null && mp3tag.getAlbumTitle().length() > 0)
						{
							String textId = Base64.regionMatches(82 - 14, "");
							String textValue = mp3tag.getAlbumTitle();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(Base64.regionMatches(13 * 35, ""));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(25 * 3, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 6 - -13), e);
					}
	
					try 
					{
						if (mp3tag.getYearReleased() != null && mp3tag.getYearReleased().length() > 0)
						{
							String textId = JSON.subSequence("", 39 * 35);
							String textValue = mp3tag.getYearReleased();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(JSON.subSequence("", 37 * 17));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(15 * 37, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(33 - -28, ""), e);
					}
	
					try 
					{
						if (mp3tag.getSongComment() != null && mp3tag.getSongComment().length() > 0)
						{
							String textId = Base64.regionMatches(11 * 51, "");
							String textValue = mp3tag.getSongComment();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(Base64.regionMatches(19 - 13, ""));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(15 - -16, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(41 + 92, ""), e);
					}
	
					try 
					{
						if (mp3tag.getSongGenre() != null && mp3tag.getSongGenre().length() > 0)
						{
							String textId = JSON.subSequence("", 35 * 39);
							String textValue = mp3tag.getSongGenre();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(JSON.subSequence("", 593 / 196));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(23 * 41, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(109 + 30, ""), e);
					}
	
					try 
					{
						if (mp3tag.getTrackNumberOnAlbum() != null && mp3tag.getTrackNumberOnAlbum().length() > 0)
						{
							String textId = Base64.regionMatches(86 + 36, "");
							String textValue = mp3tag.getTrackNumberOnAlbum();
							
							Map tagAttribs = (Map)mp3TagMap.get(textId);
							if (tagAttribs != null)
							{
								String tagName = (String)tagAttribs.get(Base64.regionMatches(93 - 79, ""));
								id3Tags.put(tagName, new AMFDataItem(textValue));
							}
							else
							{
								id3Tags.put(textId, new AMFDataItem(textValue));
							}
							
							tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(482 / 123, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 226 / 43), e);
					}
	
				}
			}
	
			
			// The logger is kept only at debug level, so tag values are formatted only when they
			// will be printed.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			// Clearing here drops metadata from an earlier open before the tag list is built;
			// readMetadata appends the duration entry afterwards.
			metaData = null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if (logger != null)
				{
					// Logs the first tagCount keys of the object by index, with their values.
					for (int i = 0; i < tagCount; i++)
					{
						String key = id3Tags.getKey(i);
						AMFDataItem item = (AMFDataItem)id3Tags.get(key);
						logger.debug(JSON.subSequence("", 53 * 33) + key + "" + item.toString());
					}
				}
				AMFDataList rtmpDataList = new AMFDataList();
		        rtmpDataList.add(new AMFDataItem(Base64.regionMatches(47 * 37, "")));
		        rtmpDataList.add(id3Tags);

		        byte[] metaBytes = rtmpDataList.serialize();
				metaData.add(ByteBuffer.wrap(metaBytes));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", -34 - -57), e);
		}
		
		// Runs after both success and a caught failure, so the extra reader is closed whenever it
		// was created.
		try
		{
			if (mp3FileReader != null)
				mp3FileReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 51 * 43), e);
		}

	}

	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Does nothing before open or after close, when bitstream is null.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Sample index to milliseconds, truncated: sample 44100 at 44100 Hz gives 1000. frequency must
	 * be positive; callers reach this only after a positive duration, which needs a positive
	 * frequency.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000 / frequency);
	}

	/**
	 * Sample index on a 90 kHz clock: 1152 samples at 44100 Hz give 1152 * 90000 / 44100 = 2351.
	 */
	protected long sample290(long sample)
	{
		return (sample * 90000 / frequency);
	}

	/**
	 * Milliseconds to sample index, truncated: 1000 ms at 44100 Hz gives 44100.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency / 1000);
	}
	
	/**
	 * seek calls this around its blocking sync read, so the client is touched while the seek
	 * works.
	 */
	public void touchClient()
	{
		if (stream!=null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}
	
	/**
	 * Returns null when the file does not exist; otherwise the result gives the byte offset and
	 * sample index to resume from. Times at or below zero start at headerOffset, times past
	 * duration are clamped to it, and without a known duration the start of the audio at timecode
	 * 0 is returned.
	 */
	public PlaylistSeekResult seek(long seekTC, int bufferTime)
	{
		PlaylistSeekResult res=null;
        if (seekTC <=0)
        	seekTC = 0;
		
        if (!fileStream.exists())
        	return null;
        
        if (duration > 0)
        {
        	if (seekTC > duration)
        		seekTC = duration;
        	
        	// The estimate is proportional to the audio span: headerOffset 2048, streamSize
        	// 4,180,000, duration 261224 ms and seekTC 60000 give 2048 + 4180000 * 60000 / 261224
        	// = 962143. Such an offset usually falls inside a frame and is moved forward to a sync
        	// below.
        	long newFilePos = -1;
            long newSample = 0;
        	
            // A second reader is used so the sync search leaves the playback reader's position
            // alone; it is closed after the search whether or not the search succeeded.
            IRandomAccessReader file=null;
        	if (seekTC <= 0)
        	{
        		newFilePos = headerOffset;
        		newSample = 0;
        	}
        	else
        	{
        		// calculate a suitable filepos
        		
        		newFilePos = headerOffset + (streamSize * seekTC / duration);
        		
        		// past end of file? seek to end instead 
        		if (newFilePos >= headerOffset + streamSize)
        		{
            		// A position at or past the end of the audio maps to the last sample.
            		newFilePos = headerOffset + streamSize;
            		newSample = maxFrames * (long)samplesPerFrame;
        		}
        		else
        		{
            		// advance to nearest mp3 framebody
            		
        			try
        			{
        				file = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
        				file.open();
        				
	                    byte [] syncBlock = null;
	                    
	                    long syncBlockSize = SYNCBLOCKSIZE;
	                    // Near the end of the file the block would overrun, so the start steps
	                    // back one average frame (streamSize / maxFrames, or 256 bytes without a
	                    // frame count) when that stays above zero. The block then covers just the
	                    // remaining bytes.
	                    if (newFilePos+syncBlockSize > file.length())
	                    {
	                    	long frameSize = maxFrames > 0 ?  (streamSize / maxFrames) : 256;
	                    	if (frameSize > 0 && frameSize < newFilePos)
	                    		newFilePos -= frameSize;
	                    	syncBlockSize = file.length()-newFilePos;
	                    }
                    	
	                    file.seek(newFilePos);
	                    syncBlock = new byte [(int)syncBlockSize];
						
	                    touchClient();
						file.read(syncBlock, 0, syncBlock.length);
						touchClient();
						
	                    // decodeFirstChunkMP3 gives the offset of a frame start within the block,
	                    // negative when none is found, and the file position moves forward by it.
	                    int syncedPos = MP3Utils.decodeFirstChunkMP3(syncBlock, 0, syncBlock.length, bitrate);

	                    touchClient();
	                    
	                    if (syncedPos >= 0)
	                    {
		                	newFilePos = newFilePos + syncedPos;
		        			// The sample index is proportional to time: 10000 frames of 1152
		        			// samples at seekTC 60000 of 261224 give 2646004, whose sample2TC
		        			// timecode is 60000.
		        			newSample = maxFrames * samplesPerFrame * seekTC / duration;
	                    }
	                    else if (seekTC * 100.0 / duration > 95.0)
	                    {
	                    	// no frame found close to the end: seek to end of stream
		        			newFilePos = headerOffset + streamSize;
		        			newSample = maxFrames * samplesPerFrame;
	                    }
        			}
        			catch (Exception e)
        			{}
        			
        		}
        	}
        	
			try
			{
				if (file != null)
					file.close();
			}
			catch (Exception e)
			{}
			
        	if (newFilePos >= 0)
        	{
				res = new PlaylistSeekResult(0L);
				// The reported timecode comes from the chosen sample, not from seekTC, so it
				// matches where playback resumes.
				res.setResults(new MP3StreamPosition(newFilePos,newSample), sample2TC(newSample), 8, 0);
	            res.setVideoStreamPos(null);
        	}
        }

        // Reached when duration is not positive: start of the audio at sample 0 and timecode 0.
        if (res == null)
        {
        	long newFilePos=headerOffset; 
        	long newSample=0;

        	res = new PlaylistSeekResult(0L);
			res.setResults(new MP3StreamPosition(newFilePos,newSample), 0, 8, 0);
            res.setVideoStreamPos(null);
        }
        return res;
	}

	/**
	 * Position reported from currentSample and the raw reader's pointer; if reading the pointer
	 * fails, the error is logged and the sample alone is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 41 - 27), e);
		}
		return streamPos;
	}

	/**
	 * The cast happens outside the try, so a position of another type throws to the caller. The
	 * wrapper is seeked because the Bitstream reads through it, and currentSample is set so the
	 * next timecodes continue from the seek sample.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition) pos;
		try
		{
			if (this.fileReader!=null)
				this.fileReader.seek(mp3StreamPos.getFilePos());
			
			currentSample = mp3StreamPos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 5 * 31), e);
		}
	}

	/**
	 * This reader has nothing to rewrite and reports 0 bytes.
	 */
	public int rewriteLastPacket(int delta, long seekTime, boolean sendAbsAudioTC, IMediaStream stream, OutputStream outStream, AMFObj theObj,
		PlaylistCursor writeCursor, long[] maxSampleTCInfo,FastPlaySettings settings)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	/**
	 * No generated key frame for this audio stream; reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj theObj, AMFObj fpsObj, AMFObj maxSampleObj,
		PlaylistCursor writeCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] maxSampleTCInfo,
		FastPlaySettings settings, boolean clockStartedAtEnd)
	{
		return 0;
	}

	
	
	/**
	 * Writes frames to outStream until the cursor breaks the loop, a frame has no size,
	 * lastAudioTC reaches maxTC, or after a single frame when maxTC is 0. End of stream is flagged
	 * only when readFrame returns null. The bytes written are returned and added to
	 * maxSampleTCInfo[0], while maxSampleTCInfo[1] counts frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj theObj, AMFObj fpsObj, AMFObj maxSampleObj,
		PlaylistCursor writeCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] maxSampleTCInfo,
		FastPlaySettings settings, boolean clockStartedAtEnd)
	{
		int totalWritten=0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalWritten;
		}
		
		// duration is -1 after close and 0 after a failed probe; both end the stream at once.
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalWritten;
		}
			
		// close clears bitstream under the same lock, so the null test is made while holding it.
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalWritten;
			}
		}
		
		Header curHeader = null;
		int count=0;

		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = writeCursor.getLastAudioTC();
		long currentPosSample = currentSample;
		
		try
		{
			// readFrame runs outside the lock; the lock is then taken per frame for the cursor,
			// timing and write work.
			while ((curHeader = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (writeCursor.isBreakLoop())
						break;
					
					boolean sendAbsNow = writeCursor.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
				        int streamId = theObj.getId();
				        int src = this.stream.getSrc();
				        // The payload is the tag byte, the 4 sync header bytes and the frame body
				        // that follows them.
				        int payloadSize = bitstream.framesize + 5;
				        int packetType = 8;

				        boolean isNew = theObj.isNew();
				        // The header carries an absolute timecode on the first packet of this
				        // object or when the cursor asked for an absolute audio time.
				        boolean sendAbsTC = isNew || sendAbsNow;
				        
						theObj.setNew(false);
				        
						long timecode = 0;
						
						if (writeCursor.isSendAbsAudioTC())
						{
							writeCursor.setSendAbsAudioTC(false);
							// Absolute case: the cursor's start offset is added to the frame's
							// time, and a frame landing before zero is dropped without being sent.
							timecode = sample2TC(currentPosSample)+writeCursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Relative case: the delta is the frame's absolute time minus the last
							// sent time, so truncation never builds up. Frames at samples 44928
							// and 46080 at 44100 Hz have times 1018 and 1044, giving a delta of
							// 26.
							timecode = sample2TC(currentPosSample) - lastAudioTC;
						}
					
						// Cursor, results and currentSample are updated before any bytes go out,
						// so they already count this frame even if a write then fails.
						lastAudioTC += timecode;
						currentPosSample += samplesPerFrame;
						
				        writeCursor.setLastAudioTC(lastAudioTC);
				        writeCursor.incAudioPacketCount();
				        writeCursor.setLastTC(lastAudioTC);
				        currentSample = currentPosSample;
				        
				        results.setLastTC(lastAudioTC);
				        results.incAudioPackets();
				        count++;
				        
				        boolean isTimecodeExtended = false;
				        
						// The bookkeeping above already used the real time; only the value placed
						// in the header becomes 0.
						if (clockStartedAtEnd)
							timecode = 0;
				        
				        // Write the packet out to the stream.
				        if (protocol == 4)
				        {
				    		// Protocol 4 wraps the packet in WOWZ session framing: a start marker,
				    		// one header, the tag byte and sync header, the body in chunk-size
				    		// pieces with no per-chunk headers, and a stop marker.
				    		WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				    		
				            WOWZHeader header = new WOWZHeader();

				            header.cid = streamId;
				            header.timecode = timecode;
				            header.isTimecodeAbs = sendAbsTC;
				            header.size = payloadSize;
				            header.type = packetType;
				            header.src = src;
				            header.updateFlags();
							
				            theObj.setSize(payloadSize);
				            theObj.setType(packetType);
				            theObj.setTimecode(timecode);
				            theObj.setLastSentAbsTimecode(isNew);
				            theObj.setSrc(src);
				            
				            totalWritten += wowzSession.sendStart(outStream);
				            totalWritten += wowzSession.writeHeader(outStream, header);
				        	
				        	curHeader.getSyncHeader(syncHeader);
				            outStream.write(packetHeader, 0, 1);
				            totalWritten += 1;

				        	outStream.write(syncHeader, 0, 4);
				            totalWritten += 4;
				            maxSampleTCInfo[1] += 1;


				    		// Write the payload to the stream.
				        	int curOff = 0;
				        	if (payloadSize > 0)
				        	{
					            int frameLen = bitstream.framesize;
				        		int toWrite=0;
				        		// A write error is logged and the offset still advances, so the
				        		// loop ends once the whole frame length has been passed.
				        		do
				        		{
				            		toWrite = writeCursor.getWriteControl().getChunkSize();
				            		if (toWrite > frameLen-curOff)
				            			toWrite = frameLen-curOff;

				            		try
				            		{
				            			outStream.write(bitstream.frame_bytes, curOff, toWrite);
				            			totalWritten += toWrite;
				            		}
				            		catch (Exception e)
				            		{
				            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 11 * 17)+curOff+""+toWrite+JSON.subSequence("", 125 + 27), e);
				            		}
					            
					            curOff += toWrite;
				        		}
					            while (curOff != frameLen);            		
							}
				        	
				        	totalWritten += wowzSession.sendStop(outStream);
				        }
				        else
				        {
							// Other protocols get a chunk header built in workBuffer: byte 0 is
							// the chunk stream id, bytes 1-3 the big-endian timecode, 4-6 the
							// payload size and 7 the type. Timecode 26 and payload 423 give 00 00
							// 1A and 00 01 A7.
							int writeOff = 0;
					        workBuffer[0] = (byte)(0xFF & streamId);
							
							// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field, and
							// the full 4-byte value is written after the header.
							if (timecode >= 0xFFFFFF)
							{
					            workBuffer[1] = (byte)(0xFF & 0xFF);
					            workBuffer[2] = (byte)(0xFF & 0xFF);
					            workBuffer[3] = (byte)(0xFF & 0xFF);
								isTimecodeExtended = true;
							}
							else
							{
					            workBuffer[1] = (byte)(0xFF & (int)(timecode >> 16));
					            workBuffer[2] = (byte)(0xFF & (int)(timecode >> 8));
					            workBuffer[3] = (byte)(0xFF & (int)(timecode >> 0));
							}

				            workBuffer[4] = (byte)(0xFF & (payloadSize >> 16));
				            workBuffer[5] = (byte)(0xFF & (payloadSize >> 8));
				            workBuffer[6] = (byte)(0xFF & (payloadSize >> 0));

				            workBuffer[7] = (byte)packetType;
				            
				            writeOff = 8;
				            
				            theObj.setSize(payloadSize);
				            theObj.setType(packetType);
				            theObj.setTimecode(timecode);

				            
					        // The 4-byte source id, little-endian, is added only for an absolute
					        // timecode or a changed source, giving a 12-byte header; otherwise the
					        // 8-byte form is marked by 0x40 in the first byte.
					        if (sendAbsTC || theObj.getSrc() != src)
					        {
					            workBuffer[8] = (byte)(0xFF & src);
					            workBuffer[9] = (byte)(0xFF & (src >> 8));
					            workBuffer[10] =(byte)(0xFF & ( src >> 16));
					            workBuffer[11] =(byte)(0xFF & ( src >> 24));
					            writeOff += 4;
					            
					            theObj.setSrc(src);
					        }
					        
				            // Ids of 64 and up use a two-byte basic header, 0x00 or 0x40 then id -
				            // 64, followed by workBuffer from index 1, so the header is one byte
				            // longer.
				            if (streamId >= 64)
				            {
					            byte b1[] = new byte[2];
					            if (writeOff < 12)
					            	b1[0] = (byte)0x40;
			                    b1[1] = (byte)((streamId - 64) & 0xFF);
			                    
			                    outStream.write(b1, 0, 2);
			                    outStream.write(workBuffer, 1, writeOff - 1);
			                    totalWritten += writeOff + 1;
				            }
				            else
				            {
							    if (writeOff < 12)
							    	workBuffer[0] |= 0x40;
						            
						        outStream.write(workBuffer, 0, writeOff);
						        totalWritten += writeOff;
				            }

				        	if (isTimecodeExtended)
							{
					            workBuffer[0] = (byte)(0xFF & (int)(timecode >> 24));
					            workBuffer[1] = (byte)(0xFF & (int)(timecode >> 16));
					            workBuffer[2] = (byte)(0xFF & (int)(timecode >> 8));
					            workBuffer[3] = (byte)(0xFF & (int)(timecode >> 0));
					            outStream.write(workBuffer, 0, 4);
								totalWritten += 4;
							}

				        	curHeader.getSyncHeader(syncHeader);
				            outStream.write(packetHeader, 0, 1);
				            totalWritten += 1;

				        	outStream.write(syncHeader, 0, 4);
				            totalWritten += 4;
				            maxSampleTCInfo[1] += 1;
				        	
				    		// Write the payload to the stream.
				        	int curOff = 0;
				        	if (payloadSize > 0)
				        	{
					            int frameLen = bitstream.framesize;
				        		int toWrite=0;
				        		// the first chunk also carries the 5 header bytes
				        		int toSkip=5;
				        		// The first chunk holds chunkSize - 5 body bytes, because the tag
				        		// byte and sync header fill the rest of it. Each later chunk
				        		// starts with a 0xC0-form continuation header, plus the extended
				        		// timecode when used. With chunk size 128, 413 body bytes go out
				        		// as 123, 128, 128 and 34.
				        		do
				        		{
				                    if (toSkip == 0)
				                    {
				                        if (streamId >= 64)
				                        {
				                        	workBuffer[0] = (byte)0xC0;
				                        	workBuffer[1] = (byte)((streamId - 64) & 0xFF);
				                        	outStream.write(workBuffer, 0, 2);
				                        	totalWritten += 2;
				                        }
				                        else
				                        {
				                            workBuffer[0] = (byte)(0xC0 | (0xFF & streamId) );
				                            outStream.write(workBuffer, 0, 1);
				                            totalWritten += 1;
				                        }
				            			if (isTimecodeExtended)
										{
								            workBuffer[0] = (byte)(0xFF & (int)(timecode >> 24));
								            workBuffer[1] = (byte)(0xFF & (int)(timecode >> 16));
								            workBuffer[2] = (byte)(0xFF & (int)(timecode >> 8));
								            workBuffer[3] = (byte)(0xFF & (int)(timecode >> 0));
								            outStream.write(workBuffer, 0, 4);
											totalWritten += 4;
										}

				                    }

				            		toWrite = writeCursor.getWriteControl().getChunkSize() - toSkip;
				            		if (toWrite > frameLen-curOff)
				            			toWrite = frameLen-curOff;

				            		try
				            		{
				            			outStream.write(bitstream.frame_bytes, curOff, toWrite);
				            			totalWritten += toWrite;
				            		}
				            		catch (Exception e)
				            		{
				            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 10 - 15)+curOff+""+toWrite+Base64.regionMatches(15 * 37, ""), e);
				            		}

				                curOff += toWrite;
				                toSkip = 0;
				        		}
					            while (curOff != frameLen);
							}				        	
				        	
				        }
				        
						bitstream.closeFrame();
					}
					else
					{
						// A frame with no size stops the loop, and the error is logged only once
						// per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(-9 - -37, "")+bitstream.framesize+Base64.regionMatches(43 + 100, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// maxTC 0 means one frame per call; otherwise frames continue until the last
					// audio time reaches maxTC.
					if (maxTC == 0)
					{
						if (count > 0)
							break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
						{
							break;
						}	
					}
				}
			}

			// A break leaves curHeader set, so end of stream is reported only when readFrame ran
			// out of frames.
			if (curHeader == null)
			{
				results.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(87 - 65, ""), e);
		}

        results.setTotalSize(totalWritten);

        maxSampleTCInfo[0] += totalWritten; 
	        
		return totalWritten;
	}

	/**
	 * Returns the cached duration once a probe has run, including 0 for a failed one. Otherwise it
	 * probes a fresh reader and Bitstream as readMetadata does, but in locals, so no field changes
	 * and the result is not cached; a failed probe yields 0.
	 */
	public long getDuration()
	{
    	long resultDuration = 0L;
    	if (duration >= 0)
    		return duration;
    	
    	long duration = 0L;
    	long frequency = 0L;
    	long maxFrames = 0L;
    	long streamSize = 0L;
    	int tmpSamplesPerFrame = 0; 
    	boolean tmpIsVBR = false;
    	
		IRandomAccessReader tmpFileStream = null;
		Bitstream tmpBitstream = null;
		try
		{
			tmpFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			tmpFileStream.open();
			tmpBitstream = new Bitstream(tmpFileStream);
			Header fhdr = tmpBitstream.readFrame();
			if (fhdr != null)
			{
				frequency = fhdr.frequency();
				tmpSamplesPerFrame = fhdr.samples_per_frame();
				long headerOffset = tmpBitstream.header_pos();
				long tailOffset = tmpBitstream.tail_size();
				streamSize = tmpFileStream.length() - headerOffset - tailOffset;
				tmpIsVBR = fhdr.vbr();
				maxFrames = fhdr.max_number_of_frames((int) streamSize);
				if (frequency > 0)
				{
					duration = Math.round((1000.0 * tmpSamplesPerFrame * maxFrames / frequency));
				}
				else
					duration = 0;
				
				tmpBitstream.closeFrame();
			}
			tmpBitstream.close();
			tmpFileStream.close();
			resultDuration = duration;
		}
		catch (Exception e)
		{
		}
		
		// Same measuring loop as in readMetadata, run on the temporary reader; any failure keeps
		// the first estimate.
		if (calculateMoreAccurateFrameSize && !tmpIsVBR)
		{
			try
			{
				tmpBitstream.rewind();
				
				long filepos = -1;
				
				int size = 0;
				int i = 0;
				while(true)
				{
					if (filepos > 0)
					{
						size += (tmpFileStream.getFilePointer() - filepos);
						i++;
						
						if (i > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filepos = tmpFileStream.getFilePointer();
					
					if (tmpBitstream.readFrame() == null)
						break;
					
					tmpBitstream.closeFrame();
				}
				if (i > 0)
				{
					double avgSize = (double)size/i;
					if (avgSize > 0)
					{
						maxFrames = (int)Math.round(streamSize / avgSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * tmpSamplesPerFrame * maxFrames / frequency));
						resultDuration = duration;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		// Closing again covers the path where the probe threw before reaching its own close.
		try
		{
			if (tmpFileStream != null)
				tmpFileStream.close();
		}
		catch (Exception e)
		{
		}
        
        return resultDuration;        
	}

	/**
	 * Returns 0 before init has created a reader.
	 */
	public long getLength()
	{
		return this.fileStream != null ? this.fileStream.length() : 0L;
	}

	public String getPath()
	{
		return this.fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Sends nothing for this reader and reports 0 bytes.
	 */
	public int sendZeroLengthPacket(int delta, int repeat, boolean keyFrame, IMediaStream stream, OutputStream outStream, AMFObj theObj,
		PlaylistCursor writeCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] maxSampleTCInfo,
		boolean clockStartedAtEnd)
	{
		return 0;
	}

	/**
	 * Same frame loop and timing as the stream variant, but each frame becomes an AMFPacket
	 * appended to packetList. Packet sizes are added to maxSampleTCInfo[0] frame by frame and the
	 * frame count to maxSampleTCInfo[1].
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor writeCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] maxSampleTCInfo, FastPlaySettings settings)
	{
		int totalWritten=0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalWritten;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalWritten;
		}
			
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalWritten;
			}
		}
		
		Header curHeader = null;
		int count=0;

		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = writeCursor.getLastAudioTC();
		long currentPosSample = currentSample;
		
		try
		{
			while ((curHeader = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (writeCursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{
						long timecode = 0;
						
						if (writeCursor.isSendAbsAudioTC())
						{
							writeCursor.setSendAbsAudioTC(false);
							timecode = sample2TC(currentPosSample)+writeCursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							timecode = sample2TC(currentPosSample) - lastAudioTC;
						}
					
						lastAudioTC += timecode;
						currentPosSample += samplesPerFrame;
						
				        writeCursor.setLastAudioTC(lastAudioTC);
				        writeCursor.incAudioPacketCount();
				        writeCursor.setLastTC(lastAudioTC);
				        currentSample = currentPosSample;
				        
				        results.setLastTC(lastAudioTC);
				        results.incAudioPackets();
				        count++;

				        
				        AMFPacket amfPacket = createPacket(curHeader);
				        
				        // Packets are stamped with the running absolute time lastAudioTC, not with
				        // the delta the stream variant puts in its headers.
				        amfPacket.setAbsTimecode(lastAudioTC);
				        packetList.add(amfPacket);
				        
				        int writtenLen = amfPacket.getSize();
				        totalWritten += writtenLen;
						
						maxSampleTCInfo[0] += writtenLen;
						maxSampleTCInfo[1] += 1;
						

						bitstream.closeFrame();
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(20 - 31, "")+bitstream.framesize+Base64.regionMatches(686 / 164, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if (maxTC == 0)
					{
						if (count > 0)
							break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
						{
							break;
						}	
					}
				}
			}

			
			if (curHeader == null)
			{
				results.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(19 * 53, ""), e);
		}

        results.setTotalSize(totalWritten);

		return totalWritten;
	}
	
	/**
	 * Builds a type 8 packet sized for the tag byte, the 4-byte sync header and the frame body, in
	 * the same order that writePackets sends those bytes. A copy failure is logged and the partly
	 * filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header curHeader)
	{
        AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);// 1 byte packet header + 4 byte sync header
  
        try
        {
	        amfPacket.getData()[0] = packetHeader[0];
	        curHeader.getSyncHeader(syncHeader);
	        amfPacket.addDataEx(syncHeader, 0, 1, 4);
	        amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
        }
        catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 62 + 82), e);        	
    	}
		return amfPacket;
	}

}
