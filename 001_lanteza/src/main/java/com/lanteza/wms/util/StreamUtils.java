/*
 * Static helpers that read stream duration and bitrate through a media reader, write single media
 * messages onto an output stream, and load stream definitions from XML. The two getStreamLength
 * and two getStreamBitrate overloads each get an IMediaReader by extension from the vhost's reader
 * factory, initialize it against the application's storage path, read its duration and byte
 * length, and close it. They return 0.0 when no reader exists or when an error has been logged.
 * directOutput and packetOutput either frame a message through the stream's WOWZSession when
 * getProtocol reports 4, or build chunk headers by hand and split the payload at maxChunkSize.
 * Both update the caller's AMFObj, so the next call on the same chunk id can send shorter headers.
 * loadConfigFile parses a file or classpath resource into StreamItem entries on a StreamList.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state of its own; per-connection state lives in the AMFObj and the byte buffer that
 * callers pass in.
 */
public class StreamUtils
{
	/**
	 * Returns the duration in seconds; the reader reports milliseconds, so a getDuration of 90500
	 * gives 90.5. Stays 0.0 when the factory has no reader for the stream's extension, or when any
	 * step throws, after the app instance and stream name are logged.
	 */
	public static double getStreamLength(IMediaStream streamRef)
	{
		double len = 0.0;

		IMediaReader mediaReader = null;

		IApplicationInstance appInstRef = streamRef.getStreams().getAppInstance();
		String streamName = streamRef.getName();

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstRef, appInstRef.getVHost().getMediaReaders(), streamRef.getExt());

			if (mediaReader != null)
			{
				String streamStoragePath = appInstRef.getStreamStoragePath();
				mediaReader.init(appInstRef, streamRef, streamRef.getExt(), streamStoragePath, streamRef.getName());
				len = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(22 + 16, "") + appInstRef + "" + streamName + Base64.regionMatches(-38 - -9, ""), e);
		}

		return len;
	}

	/**
	 * Returns bits per second, computed as 8 times the reader's byte length divided by its
	 * duration in seconds. For example, 1500000 bytes over 60000 ms is 12000000 bits over 60 s,
	 * which gives 200000.
	 */
	public static double getStreamBitrate(IMediaStream streamRef)
	{
		double bitrate = 0.0;

		IMediaReader mediaReader = null;

		IApplicationInstance appInstRef = streamRef.getStreams().getAppInstance();
		String streamName = streamRef.getName();

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstRef, appInstRef.getVHost().getMediaReaders(), streamRef.getExt());

			if (mediaReader != null)
			{
				String streamStoragePath = appInstRef.getStreamStoragePath();
				mediaReader.init(appInstRef, streamRef, streamRef.getExt(), streamStoragePath, streamRef.getName());
				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				// A zero duration leaves the bitrate at 0.0 instead of dividing by zero.
				if (duration != 0.0)
					bitrate = (8.0 * length) / duration;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(30 - -47, "") + appInstRef + "" + streamName + Base64.regionMatches(132 / 40, ""), e);
		}

		return bitrate;
	}

	/**
	 * Same result as the IMediaStream overload, for a stream known only by its name string. The
	 * name is split into base name and extension, with MediaStream.BASE_STREAM_EXT as the default
	 * extension. A temporary stream object is then built so the reader has a stream context.
	 */
	public static double getStreamLength(IApplicationInstance appInstanceRef, String streamName)
	{
		double len = 0.0;

		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String streamQuery = "";

		// Index 0 holds the name and index 1 the extension; streamName is reassigned, so the
		// reader and the error log both see the split name.
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		boolean hasExtension = streamName.indexOf(JSON.subSequence("", 1004 / 167)) >= 0;
		int q = streamName.indexOf("");
		// When this condition holds, the text after position q becomes the query and is cut from
		// the name. setName then receives the name and the query as separate arguments.
		if (hasExtension == false && q >= 0)
		{
			streamQuery = streamName.substring(q + 1);
			streamName = streamName.substring(0, q);
		}

		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstanceRef, appInstanceRef.getVHost().getMediaReaders(), streamExt);

			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appInstanceRef.getStreams();
				// Created fresh on every call and initialized with the app's stream map and empty
				// WMSProperties. Its only role is to carry the parsed name, extension and query
				// into mediaReader.init; it is not kept after return.
				IMediaStream tmpStream = new MediaStreamDisconnected();
				tmpStream.init(streamMap, 0, new WMSProperties());
				tmpStream.setName(streamName, null, streamExt, streamQuery, 0.0, -1.0, 1);

				mediaReader.init(appInstanceRef, tmpStream, streamExt, appInstanceRef.getStreamStoragePath(), streamName);
				len = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 1226 / 237) + appInstanceRef + "" + streamName + JSON.subSequence("", 24 - 29), e);
		}

		return len;
	}

	/**
	 * Bitrate version of the string-name lookup; it splits the name and builds the temporary
	 * stream exactly as getStreamLength(IApplicationInstance, String) does.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstanceRef, String streamName)
	{
		double bitrate = 0.0;

		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String streamQuery = "";

		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		boolean hasExtension = streamName.indexOf(Base64.regionMatches(25 - 4, "")) >= 0;
		int q = streamName.indexOf("");
		if (hasExtension == false && q >= 0)
		{
			streamQuery = streamName.substring(q + 1);
			streamName = streamName.substring(0, q);
		}

		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstanceRef, appInstanceRef.getVHost().getMediaReaders(), streamExt);

			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appInstanceRef.getStreams();
				IMediaStream tmpStream = new MediaStreamDisconnected();
				tmpStream.init(streamMap, 0, new WMSProperties());
				tmpStream.setName(streamName, null, streamExt, streamQuery, 0.0, -1.0, 1);

				mediaReader.init(appInstanceRef, tmpStream, streamExt, appInstanceRef.getStreamStoragePath(), streamName);
				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				if (duration != 0.0)
					bitrate = (8.0 * length) / duration;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(21 + 2, "") + appInstanceRef + "" + streamName + JSON.subSequence("", 173 / 33), e);
		}

		return bitrate;
	}

	/**
	 * Writes one message whose tag, length and timecode arrive in timecodeAbs at indexes 0, 1 and
	 * 2. The timecode is used as given, since the caller decides whether it is absolute.
	 * timecodeBuffer is scratch space that must hold at least 12 bytes. Returns the bytes written,
	 * headers included; on an exception it logs and returns the count reached so far.
	 */
	public static int directOutput(byte[] audiovideo, int[] timecodeAbs, boolean isTimecodeAbs, int streamnum, OutputStream out, AMFObj sentAMFObj, byte[] timecodeBuffer, int maxChunkSize)
	{
		int bytesWritten = 0;

		try
		{

			// Masking reads the int as unsigned, so -1 becomes 4294967295 rather than a negative
			// timecode.
			long timecode = (long) timecodeAbs[2] & 0xffffffffL;

			int length = timecodeAbs[1];
			int tag = timecodeAbs[0];

			int outputProtocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = sentAMFObj.getId();

			boolean isNew = sentAMFObj.isNew();

			// The first send on this AMFObj is always treated as absolute, which also forces the
			// stream number into the header below.
			isTimecodeAbs |= isNew;

			boolean panasonic = false;

			// Cleared before anything is written, so later calls on this chunk id see it as not
			// new even if this write throws.
			sentAMFObj.setNew(false);

			// On this path the bytes are sendStart output, the header from writeHeader, the
			// payload, then sendStop output, each added to bytesWritten. No chunk splitting
			// happens here.
			if (outputProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();

				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = length;
				header.type = tag;
				header.src = streamnum;
				header.updateFlags();

				sentAMFObj.setSize(length);
				sentAMFObj.setType(tag);
				sentAMFObj.setTimecode(timecode);
				sentAMFObj.setLastSentAbsTimecode(isNew);
				sentAMFObj.setSrc(streamnum);

				bytesWritten += wowzSession.sendStart(out);

				bytesWritten += wowzSession.writeHeader(out, header);

				if (length > 0)
				{
					out.write(audiovideo, 0, length);
					bytesWritten += length;
				}

				bytesWritten += wowzSession.sendStop(out);
			}
			else
			{
				// Header layout: byte 0 is the chunk id, bytes 1-3 the timecode big-endian, bytes
				// 4-6 the payload length big-endian, byte 7 the tag, and optional bytes 8-11 the
				// stream number little-endian. outIndex therefore ends at 8 or 12.
				int outIndex = 0;

				timecodeBuffer[outIndex + 0] = (byte) (cid & 0xff);

				// Timecodes of 16777215 or more do not fit the 24-bit field, so the field is
				// filled with FF FF FF and panasonic makes the full value follow this header and
				// every continuation header. For example, 20000000 writes FF FF FF here and later
				// 01 31 2D 00.
				if (timecode >= 16777215)
				{
					timecodeBuffer[outIndex + 1] = (byte) 0xff;
					timecodeBuffer[outIndex + 2] = (byte) 0xff;
					timecodeBuffer[outIndex + 3] = (byte) 0xff;
					panasonic = true;
				}
				else
				{
					timecodeBuffer[outIndex + 1] = (byte) ((timecode >> 16) & 0xff);
					timecodeBuffer[outIndex + 2] = (byte) ((timecode >> 8) & 0xff);
					timecodeBuffer[outIndex + 3] = (byte) ((timecode) & 0xff);
				}

				// Only the low 24 bits of length are written, so length must stay below 16777216.
				timecodeBuffer[outIndex + 4] = (byte) ((length >> 16) & 0xff);
				timecodeBuffer[outIndex + 5] = (byte) ((length >> 8) & 0xff);
				timecodeBuffer[outIndex + 6] = (byte) ((length) & 0xff);
				timecodeBuffer[outIndex + 7] = (byte) tag;
				outIndex += 8;

				sentAMFObj.setSize(length);
				sentAMFObj.setType(tag);
				sentAMFObj.setTimecode(timecode);

				// The stream number is added for absolute headers, or when this chunk id last
				// carried a different source. Storing it in sentAMFObj lets the next message from
				// the same source omit it.
				if (isTimecodeAbs || (sentAMFObj.getSrc() != streamnum))
				{
					timecodeBuffer[outIndex + 0] = (byte) (streamnum & 0xff);
					timecodeBuffer[outIndex + 1] = (byte) ((streamnum >> 8) & 0xff);
					timecodeBuffer[outIndex + 2] = (byte) ((streamnum >> 16) & 0xff);
					timecodeBuffer[outIndex + 3] = (byte) ((streamnum >> 24) & 0xff);
					outIndex += 4;
					sentAMFObj.setSrc(streamnum);
				}

				// Ids from 64 upward are sent as a first byte followed by cid - 64 masked to one
				// byte, then the header from index 1, which skips the one-byte id at index 0. For
				// example, cid 70 with an 8-byte header writes 0x40, 0x06 and seven more bytes,
				// counted as outIndex + 1 = 9.
				if (cid >= 64)
				{
					byte[] cidData = new byte[2];
					// The value 64 in the first byte marks the 8-byte form that omits the stream
					// number; with the 12-byte form that byte stays 0.
					if (outIndex < 12)
						cidData[0] = (byte) 64;
					cidData[1] = (byte) ((cid - 64) & 0xff);
					out.write(cidData, 0, 2);
					out.write(timecodeBuffer, 1, outIndex - 1);
					bytesWritten += (outIndex + 1);
				}
				else
				{
					// Same marking for one-byte ids: cid 3 with an 8-byte header starts with 0x43,
					// and with a 12-byte header it starts with 0x03.
					if (outIndex < 12)
						timecodeBuffer[0] |= (byte) 64;
					out.write(timecodeBuffer, 0, outIndex);
					bytesWritten += outIndex;
				}

				// The full timecode follows the header as four big-endian bytes whenever the
				// 24-bit field was saturated.
				if (panasonic)
				{
					timecodeBuffer[0] = (byte) ((timecode >> 24) & 0xff);
					timecodeBuffer[1] = (byte) ((timecode >> 16) & 0xff);
					timecodeBuffer[2] = (byte) ((timecode >> 8) & 0xff);
					timecodeBuffer[3] = (byte) ((timecode) & 0xff);
					out.write(timecodeBuffer, 0, 4);
					bytesWritten += 4;
				}

				// Payload is cut into pieces of at most maxChunkSize. For example, cid 3 with
				// length 300, chunk size 128 and an 8-byte header writes 8 + 128 + 1 + 128 + 1 +
				// 44 = 310 bytes.
				if (length > 0)
				{
					int offset = 0;
					int len = 0;
					do
					{
						// Every piece after the first gets a continuation header. This is 0xC0
						// combined with the id, or 0xC0 followed by cid - 64 for two-byte ids. The
						// 4-byte timecode is repeated when panasonic is set.
						if (offset > 0)
						{
							if (cid >= 64)
							{
								timecodeBuffer[0] = (byte) (0xC0);
								timecodeBuffer[1] = (byte) ((cid - 64) & 0xff);
								out.write(timecodeBuffer, 0, 2);
								bytesWritten += 2;
							}
							else
							{
								timecodeBuffer[0] = (byte) ((cid & 0xff) | 0xC0);
								out.write(timecodeBuffer, 0, 1);
								bytesWritten += 1;
							}

							if (panasonic)
							{
								timecodeBuffer[0] = (byte) ((timecode >> 24) & 0xff);
								timecodeBuffer[1] = (byte) ((timecode >> 16) & 0xff);
								timecodeBuffer[2] = (byte) ((timecode >> 8) & 0xff);
								timecodeBuffer[3] = (byte) ((timecode) & 0xff);
								out.write(timecodeBuffer, 0, 4);
								bytesWritten += 4;
							}
						}

						// maxChunkSize must be positive: with 0 the offset never advances and the
						// loop does not end.
						len = maxChunkSize;
						if (len > (length - offset))
							len = (length - offset);
						out.write(audiovideo, offset, len);
						bytesWritten += len;
						offset += len;
					}
					while (offset != length);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure stops the write part-way, and the partial byte count is still returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(531 / 76, ""), ex);
		}

		return bytesWritten;
	}

	/**
	 * Defaults useRef to true, so writes use IFasterByteArrayWriteReference whenever out
	 * implements it.
	 */
	public static int packetOutput(OutputStream out, IMediaStream streamRef, AMFPacket targetPacket, long absoluteTimestamp, AMFObj sentAMFObj, byte[] timecodeBuffer, int maxChunkSize)
	{
		return packetOutput(out, streamRef, targetPacket, absoluteTimestamp, sentAMFObj, timecodeBuffer, maxChunkSize, true);
	}

	/**
	 * Writes one AMFPacket, deriving the timecode from absoluteTimestamp and the last absolute
	 * time stored in sentAMFObj. It supports three-byte chunk ids and sends the payload in one
	 * piece when it fits in one chunk. A null data array is sent as a header with zero length.
	 * Exceptions are logged and the partial byte count is returned.
	 */
	public static int packetOutput(OutputStream out, IMediaStream streamRef, AMFPacket targetPacket, long absoluteTimestamp, AMFObj sentAMFObj, byte[] timecodeBuffer, int maxChunkSize, boolean useRef)
	{
		int bytesWritten = 0;
		try
		{
			byte[] audiovideo = targetPacket.getData();
			int outputProtocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = sentAMFObj.getId();
			int streamnum = streamRef.getSrc();

			int length = 0;
			if (audiovideo != null)
				length = audiovideo.length;

			int tag = targetPacket.getType();

			boolean isNew = sentAMFObj.isNew();
			IFasterByteArrayWriteReference timecodeBufferRef = null;
			// On this path every header write gets its own freshly copied array, so nothing handed
			// to the writer shares storage with timecodeBuffer, which later steps overwrite.
			if (useRef && (out instanceof IFasterByteArrayWriteReference))
				timecodeBufferRef = (IFasterByteArrayWriteReference) out;

			// A timestamp that goes backwards also forces an absolute send. With a stored 5000, a
			// packet at 5040 sends the delta 40, while one at 4000 sends 4000 absolutely with the
			// stream number attached.
			if (!isNew)
				isNew = absoluteTimestamp < sentAMFObj.getAbsTimecode();

			long timecode = isNew ? absoluteTimestamp : absoluteTimestamp - sentAMFObj.getAbsTimecode();

			// Stored before any write, so the next call's delta is measured from this packet even
			// if this write fails.
			sentAMFObj.setAbsTimecodeLong(absoluteTimestamp);

			boolean isTimecodeAbs = isNew;

			boolean panasonic = false;
			// 24-bit timecode field written into the chunk header
			long headerTimecode = timecode & 0x00FFFFFFL;
			if (headerTimecode == 0x00FFFFFFL)
				headerTimecode = 0;

			sentAMFObj.setNew(false);

			if (outputProtocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();

				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = length;
				header.type = tag;
				header.src = streamnum;
				header.updateFlags();

				sentAMFObj.setSize(length);
				sentAMFObj.setType(tag);
				// After an absolute send the recorded timecode is 0; after a relative send it is
				// the delta.
				sentAMFObj.setTimecode(isNew ? 0 : timecode);
				sentAMFObj.setLastSentAbsTimecode(isNew);
				sentAMFObj.setSrc(streamnum);

				bytesWritten += wowzSession.sendStart(out);

				bytesWritten += wowzSession.writeHeader(out, header);

				if (length > 0)
				{
					if (timecodeBufferRef != null)
						timecodeBufferRef.write(audiovideo, 0, length, true);
					else
						out.write(audiovideo, 0, length);
					bytesWritten += length;
				}

				bytesWritten += wowzSession.sendStop(out);
			}
			else
			{
				int outIndex = 0;

				timecodeBuffer[outIndex + 0] = (byte) (cid & 0xff);

				// The test uses the full timecode; below 16777215, headerTimecode carries the same
				// low 24 bits.
				if (timecode >= 16777215)
				{
					timecodeBuffer[outIndex + 1] = (byte) 0xff;
					timecodeBuffer[outIndex + 2] = (byte) 0xff;
					timecodeBuffer[outIndex + 3] = (byte) 0xff;
					panasonic = true;
				}
				else
				{
					timecodeBuffer[outIndex + 1] = (byte) ((headerTimecode >> 16) & 0xff);
					timecodeBuffer[outIndex + 2] = (byte) ((headerTimecode >> 8) & 0xff);
					timecodeBuffer[outIndex + 3] = (byte) ((headerTimecode) & 0xff);
				}

				timecodeBuffer[outIndex + 4] = (byte) ((length >> 16) & 0xff);
				timecodeBuffer[outIndex + 5] = (byte) ((length >> 8) & 0xff);
				timecodeBuffer[outIndex + 6] = (byte) ((length) & 0xff);
				timecodeBuffer[outIndex + 7] = (byte) tag;
				outIndex += 8;

				sentAMFObj.setSize(length);
				sentAMFObj.setType(tag);
				sentAMFObj.setTimecode(isNew ? 0 : timecode);

				if (isTimecodeAbs || (sentAMFObj.getSrc() != streamnum))
				{
					timecodeBuffer[outIndex + 0] = (byte) (streamnum & 0xff);
					timecodeBuffer[outIndex + 1] = (byte) ((streamnum >> 8) & 0xff);
					timecodeBuffer[outIndex + 2] = (byte) ((streamnum >> 16) & 0xff);
					timecodeBuffer[outIndex + 3] = (byte) ((streamnum >> 24) & 0xff);
					outIndex += 4;
					sentAMFObj.setSrc(streamnum);
				}

				sentAMFObj.setLastSentAbsTimecode(isNew);

				if (cid >= 64)
				{
					byte[] cidData = null;
					// chunk stream ids above 64 + 255 need a three byte basic header
					int cidOffset = cid - 64;
					// Offsets up to 255 use a two-byte id, larger ones a three-byte id with the
					// low byte first. For example, cid 400 gives an offset of 336, written as 0x50
					// then 0x01.
					if (cidOffset <= 255)
					{
						cidData = new byte[2];
						cidData[1] = (byte) (cidOffset & 0xff);
					}
					else
					{
						cidData = new byte[3];
						cidData[1] = (byte) (cidOffset & 0xff);
						cidData[2] = (byte) ((cidOffset >> 8) & 0xff);
					}

					// In the 8-byte form the first byte is 64 plus 0 or 1 for a two- or three-byte
					// id; in the 12-byte form it stays 0. The count outIndex + cidData.length - 1
					// gives 10 for cid 400 with an 8-byte header.
					if (outIndex < 12)
						cidData[0] = (byte) (64 + (cidData.length - 2));
					if (timecodeBufferRef != null)
					{
						timecodeBufferRef.write(cidData, 0, cidData.length, true);
						byte[] tmp = new byte[outIndex - 1];
						System.arraycopy(timecodeBuffer, 1, tmp, 0, tmp.length);
						timecodeBufferRef.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(cidData, 0, cidData.length);
						out.write(timecodeBuffer, 1, outIndex - 1);
					}
					bytesWritten += (outIndex + cidData.length - 1);
				}
				else
				{
					if (outIndex < 12)
						timecodeBuffer[0] |= (byte) 64;

					if (timecodeBufferRef != null)
					{
						byte[] tmp = new byte[outIndex];
						System.arraycopy(timecodeBuffer, 0, tmp, 0, tmp.length);
						timecodeBufferRef.write(tmp, 0, tmp.length, true);
					}
					else
						out.write(timecodeBuffer, 0, outIndex);
					bytesWritten += outIndex;
				}

				if (panasonic)
				{
					timecodeBuffer[0] = (byte) ((timecode >> 24) & 0xff);
					timecodeBuffer[1] = (byte) ((timecode >> 16) & 0xff);
					timecodeBuffer[2] = (byte) ((timecode >> 8) & 0xff);
					timecodeBuffer[3] = (byte) ((timecode) & 0xff);
					if (timecodeBufferRef != null)
					{
						byte[] tmp = new byte[4];
						System.arraycopy(timecodeBuffer, 0, tmp, 0, tmp.length);
						timecodeBufferRef.write(tmp, 0, tmp.length, true);
					}
					else
						out.write(timecodeBuffer, 0, 4);
					bytesWritten += 4;
				}

				if (length > 0)
				{
					// A payload no larger than maxChunkSize needs no continuation headers and is
					// written in one call.
					if (length <= maxChunkSize)
					{
						if (timecodeBufferRef != null)
							timecodeBufferRef.write(audiovideo, 0, length, true);
						else
							out.write(audiovideo, 0, length);
						bytesWritten += length;
					}
					else
					{
						int offset = 0;
						int len = 0;
						// Equal to length here, because length is only nonzero when audiovideo is
						// non-null.
						int tmpLength = audiovideo.length;
						do
						{
							if (offset > 0)
							{
								if (cid >= 64)
								{
									int cidOffset = cid - 64;
									// Continuation headers use the same two- or three-byte id
									// split as the first header, with 0xC0 or 0xC1 as the first
									// byte.
									int cidLength = cidOffset > 255 ? 3 : 2;
									timecodeBuffer[0] = (byte) (0xC0 + (cidLength - 2));
									timecodeBuffer[1] = (byte) (cidOffset & 0xff);
									if (cidLength == 3)
										timecodeBuffer[2] = (byte) ((cidOffset >> 8) & 0xff);
									if (timecodeBufferRef != null)
									{
										byte[] tmp2 = new byte[cidLength];
										System.arraycopy(timecodeBuffer, 0, tmp2, 0, tmp2.length);
										timecodeBufferRef.write(tmp2, 0, tmp2.length, true);
									}
									else
										out.write(timecodeBuffer, 0, cidLength);
									bytesWritten += cidLength;
								}
								else
								{
									timecodeBuffer[0] = (byte) ((cid & 0xff) | 0xC0);
									if (timecodeBufferRef != null)
									{
										byte[] tmp2 = new byte[1];
										System.arraycopy(timecodeBuffer, 0, tmp2, 0, tmp2.length);
										timecodeBufferRef.write(tmp2, 0, tmp2.length, true);
									}
									else
										out.write(timecodeBuffer, 0, 1);
									bytesWritten += 1;
								}

								if (panasonic)
								{
									timecodeBuffer[0] = (byte) ((timecode >> 24) & 0xff);
									timecodeBuffer[1] = (byte) ((timecode >> 16) & 0xff);
									timecodeBuffer[2] = (byte) ((timecode >> 8) & 0xff);
									timecodeBuffer[3] = (byte) ((timecode) & 0xff);
									if (timecodeBufferRef != null)
									{
										byte[] tmp2 = new byte[4];
										System.arraycopy(timecodeBuffer, 0, tmp2, 0, tmp2.length);
										timecodeBufferRef.write(tmp2, 0, tmp2.length, true);
									}
									else
										out.write(timecodeBuffer, 0, 4);
									bytesWritten += 4;
								}
							}

							// Each piece is at most maxChunkSize bytes; the last piece takes
							// whatever remains.
							len = maxChunkSize;
							if (len > (tmpLength - offset))
								len = (tmpLength - offset);
							if (timecodeBufferRef != null)
								timecodeBufferRef.write(audiovideo, offset, len, true);
							else
								out.write(audiovideo, offset, len);
							bytesWritten += len;
							offset += len;
						}
						while (offset != tmpLength);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Errors end the write at whatever point they occur; bytesWritten still counts
			// everything before the failure.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(19 * 3, ""), ex);
		}

		return bytesWritten;
	}

	/**
	 * Adds one StreamItem per matched element to streamDefsRef.getStreamDefs(), keyed by its name.
	 * Returns true once a document has been parsed, even if nothing matched. Returns false
	 * silently on FileNotFoundException, and after logging on any other failure; entries added
	 * before a failure stay in place.
	 */
	public static boolean loadConfigFile(StreamList streamDefsRef, String configFile)

	{
		boolean fileLoaded = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(41 * 11, "") + configFile);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document xmldoc = null;

			// Names with this prefix load as a classpath resource relative to VHost, minus a
			// prefix of the length shown. A missing resource gives a null stream, which parse
			// rejects, so the generic catch logs it.
			if (configFile.startsWith(JSON.subSequence("", 91 - 64)))
			{
				InputStream inStream = VHost.class.getResourceAsStream(configFile.substring(Base64.regionMatches(871 / 148, "").length()));
				xmldoc = db.parse(inStream);
			}
			else
				xmldoc = db.parse(configFile);

			XPathFactory factory = com.lanteza.util.XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			StringBuffer path = new StringBuffer();
			path.append(Base64.regionMatches(864 / 222, ""));
			String propertiesPath = JSON.subSequence("", 8 - -1);

			if (xmldoc != null)
			{
				Element root = xmldoc.getDocumentElement();
				com.lanteza.util.XMLUtils.getVersion(root);

				XPathExpression expr = xpath.compile(path.toString());
				XPathExpression exprProperties = xpath.compile(propertiesPath.toString());

				// Each matched node is cast to Element, so the path expression must select
				// elements only.
				NodeList streamDefNodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
				if (streamDefNodes != null)
				{
					for (int s = 0; s < streamDefNodes.getLength(); s++)
					{
						Node streamDefNode = (Node) streamDefNodes.item(s);
						Node node = null;

						Element streamDefElem = (Element) streamDefNode;

						node = com.lanteza.util.XMLUtils.getNodeByTagName(streamDefElem, Base64.regionMatches(7 * 33, ""));
						Node streamValueNode = com.lanteza.util.XMLUtils.getNodeByTagName(streamDefElem, Base64.regionMatches(9 * 45, ""));
						Node streamTypeNode = com.lanteza.util.XMLUtils.getNodeByTagName(streamDefElem, Base64.regionMatches(65 - 58, ""));

						// The name, target and type child elements are all required; a definition
						// missing any of them is skipped without logging. Description and
						// properties are optional.
						if (node == null || streamValueNode == null || streamTypeNode == null)
							continue;

						String streamName = com.lanteza.util.XMLUtils.getNodeValue(node);
						String targetStreamName = com.lanteza.util.XMLUtils.getNodeValue(streamValueNode);
						String streamTypeStr = com.lanteza.util.XMLUtils.getNodeValue(streamTypeNode);
						
						// A type equal to this value, ignoring case, is stored as null in the
						// StreamItem.
						if (streamTypeStr.compareToIgnoreCase(JSON.subSequence("", 93 + 124)) == 0)
							streamTypeStr = null;

						StreamItem streamDef = new StreamItem(streamName, targetStreamName, streamTypeStr);
						// The item goes into the map before its description and properties are
						// filled in, so later steps change the object that is already stored.
						streamDefsRef.getStreamDefs().put(streamName, streamDef);

						node = com.lanteza.util.XMLUtils.getNodeByTagName(streamDefElem, JSON.subSequence("", 47 * 3));
						if (node != null)
							streamDef.setDescription(com.lanteza.util.XMLUtils.getNodeValue(node));

						// LOAD Properties
						WMSProperties props = streamDef.getProperties();
						// Evaluated relative to the current definition node, so only properties
						// nested inside this definition are loaded into its WMSProperties.
						NodeList propertiesNodes = (NodeList) exprProperties.evaluate(streamDefNode, XPathConstants.NODESET);

						if (propertiesNodes != null)
							com.lanteza.util.XMLUtils.loadConfigProperies(propertiesNodes, props);

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamDef.toString());

					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 17 * 23) + configFile + JSON.subSequence("", 96 + 26) + path + Base64.regionMatches(21 - -24, ""));
				}
				// Set whenever a document was obtained, including when the node-set was null and
				// only an error was logged.
				fileLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 1317 / 204) + configFile + Base64.regionMatches(612 / 175, ""), e);
		}

		return fileLoaded;
	}
}
