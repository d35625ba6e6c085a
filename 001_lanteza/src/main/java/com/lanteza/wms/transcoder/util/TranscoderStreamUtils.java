/*
 * loadTemplate parses the template XML with external entities, external DTD loading and XInclude
 * turned off. It walks the document with the child, children and value helpers and turns codec,
 * profile, bitrate and rectangle text into the values the destinations hold. It registers each
 * named encode and each stream name group on the TranscoderStream, then inits the source and every
 * destination's video, audio and data parts. Most missing elements fall back to defaults, but a
 * malformed Bitrate or rectangle number throws, and loadTemplate then returns false. The other
 * helpers map names to ids, probe a template URL and turn a native frame into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationBase;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSource;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transcoder helpers: loading a transcoder template (Root/Transcode with Decode, Encodes/Encode,
 * StreamNameGroups and Properties, the layout the REST API edits) into a TranscoderStream, and
 * the names of codecs, profiles and fourccs (fit modes and implementations go by their numbers).
 */
public class TranscoderStreamUtils
{
	/**
	 * Builds the text of a fourcc with its lowest byte first, one char per byte, so 0x44434241
	 * gives "ABCD". Each byte becomes the char of the same value, with no charset decoding.
	 */
	public static String fourccToString(int fourcc)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 4; i++)
			buf.append((char)((fourcc >> (8 * i)) & 0xff));
		return buf.toString();
	}

	/**
	 * Gives the fit mode number as text, which frameSizeFitModeFromString reads back.
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		return String.valueOf(fitMode);
	}

	private static int frameSizeFitModeFromString(String fitMode, int defaultValue)
	{
		try
		{
			// Surrounding spaces are trimmed first, so " 3 " reads as 3; null or non-numeric text
			// gives defaultValue.
			return fitMode == null ? defaultValue : Integer.parseInt(fitMode.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Ignores codec and returns the implementation number as text.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implementation)
	{
		return String.valueOf(implementation);
	}

	// H.264 profile name to the profile id of TranscoderSessionNative
	public static int videoProfileToId(String profile)
	{
		// Case and surrounding spaces don't matter. Null, empty text or any other name falls
		// through to baseline.
		String name = profile == null ? "" : profile.trim().toLowerCase(Locale.ENGLISH);
		if (name.equals("high"))
			return (int)TranscoderSessionNative.H264_HIGH;
		if (name.equals("main"))
			return (int)TranscoderSessionNative.H264_MAIN;
		return (int)TranscoderSessionNative.H264_BASELINE;
	}

	// profile id to the H.264 profile_idc
	public static int videoProfileIdToNumber(int profileId)
	{
		// Any id that matches neither the high nor the main constant gives 66.
		if (profileId == TranscoderSessionNative.H264_HIGH)
			return 100;
		if (profileId == TranscoderSessionNative.H264_MAIN)
			return 77;
		return 66;
	}

	// frame sizes an encoder of that codec takes are multiples of this
	public static int codecIdToFrameSizeRound(int codecId)
	{
		// Going by the ids videoCodecFromString returns, H263's 9 rounds to 4 and H265's 12 rounds
		// to 8; every other id, H264's 7 included, rounds to 2.
		switch (codecId)
		{
			case 9:
				return 4;
			case 12:
				return 8;
			default:
				return 2;
		}
	}

	private static int videoCodecFromString(String codec)
	{
		// Dots are removed after upper-casing, so "h.264" and "H264" both give 7. codec must not
		// be null, and loadEncode checks this before calling.
		String name = codec.trim().toUpperCase(Locale.ENGLISH).replace(".", "");
		if (name.equals("H264"))
			return 7;
		if (name.equals("H265"))
			return 12;
		if (name.equals("VP8"))
			return 8;
		if (name.equals("H263"))
			return 9;
		return otherCodecFromString(name);
	}

	private static int audioCodecFromString(String codec)
	{
		// Unlike the video names, dots are kept here, so only the exact names match.
		String name = codec.trim().toUpperCase(Locale.ENGLISH);
		if (name.equals("AAC"))
			return 10;
		if (name.equals("VORBIS"))
			return 9;
		return otherCodecFromString(name);
	}

	private static int otherCodecFromString(String name)
	{
		// Any name other than these two spellings, a typo included, disables transcoding for that
		// track rather than failing.
		if (name.equals("PASSTHRU") || name.equals("PASSTHROUGH"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		return TranscoderStream.TRANSCODING_DISABLE;
	}

	public static boolean doesTemplateExist(String templateURL)
	{
		try
		{
			// For an HTTP URL only status 200 counts, so 204 or 404 give false. For other schemes,
			// opening and closing the stream is enough, and any exception, including a malformed
			// URL, gives false.
			URLConnection connection = new URL(templateURL).openConnection();
			if (connection instanceof HttpURLConnection)
				return ((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream in = connection.getInputStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static Element child(Element element, String name)
	{
		// Searches direct children only, in document order, and returns the first match. A null
		// element yields null, which lets value chain through missing parents.
		for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
				return (Element)node;
		}
		return null;
	}

	private static List<Element> children(Element element, String name)
	{
		// A null parent gives an empty list, so callers can loop over the children of an absent
		// Encodes or Parameters element without a check.
		List<Element> result = new ArrayList<Element>();
		for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
				result.add((Element)node);
		}
		return result;
	}

	private static String value(Element element, String path)
	{
		// Walks a slash path one level at a time: "FrameSize/Width" takes child FrameSize, then
		// its child Width. Once a step misses, element stays null to the end.
		for (String name : path.split("/"))
			element = child(element, name);
		if (element == null)
			return null;
		String value = XMLUtils.getNodeValue(element);
		// Empty text is treated as absent, so callers fall back to their defaults.
		return value == null || value.length() == 0 ? null : value;
	}

	private static int intValue(Element element, String path, int defaultValue)
	{
		String value = value(element, path);
		try
		{
			// Missing or non-integer text gives defaultValue instead of throwing.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static boolean boolValue(Element element, String path, boolean defaultValue)
	{
		String value = value(element, path);
		// Any present text other than "true" in any case reads as false, not as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	// left,right,top,bottom or x,y,width,height: four integers
	private static int[] rectValue(Element element, String path)
	{
		String value = value(element, path);
		if (value == null)
			return null;
		// Splits on commas and/or whitespace, so "0,0,640,360" and "0 0 640 360" both give four
		// ints. Any other count gives null, but a non-number throws NumberFormatException up to
		// loadTemplate.
		String[] parts = value.split("[,\\s]+");
		if (parts.length != 4)
			return null;
		int[] rect = new int[4];
		for (int i = 0; i < 4; i++)
			rect[i] = Integer.parseInt(parts[i]);
		return rect;
	}

	private static void loadBitrate(Element element, TranscoderStreamDestinationBase destination)
	{
		String bitrate = value(element, "Bitrate");
		if (bitrate == null)
			return;
		// Text holding "${" is stored unparsed through setBitrateStr. Any other text must be an
		// integer, or parseInt throws and loadTemplate returns false.
		if (bitrate.indexOf("${") >= 0)
			destination.setBitrateStr(bitrate);
		else
			destination.setBitrate(Integer.parseInt(bitrate));
	}

	private static void loadParameters(Element element, java.util.Map<String, String> parameters)
	{
		for (Element parameter : children(child(element, "Parameters"), "Parameter"))
		{
			String name = value(parameter, "Name");
			// Parameters without a Name are skipped. A repeated name overwrites the earlier one,
			// so the last wins, and a missing Value puts null.
			if (name != null)
				parameters.put(name, value(parameter, "Value"));
		}
	}

	private static void loadEncode(Element encode, TranscoderStreamDestination destination)
	{
		destination.setName(value(encode, "Name"));
		// An absent Enable leaves the encode enabled.
		destination.setEnable(boolValue(encode, "Enable", true));
		String streamName = value(encode, "StreamName");
		// Without a StreamName, the destination keeps whatever stream name it already had.
		if (streamName != null)
			destination.setStreamName(streamName);
		XMLUtils.loadConfigProperies(encode, "Properties", destination.getProperties());

		Element video = child(encode, "Video");
		if (video != null)
		{
			// The video part is created only when a Video element exists; loadTemplate checks
			// getVideo for null before init.
			TranscoderStreamDestinationVideo destinationVideo = destination.addVideo();
			String codec = value(video, "Codec");
			// An absent Codec disables the track, and an unknown one disables it too through
			// otherCodecFromString.
			destinationVideo.setCodec(codec == null ? TranscoderStream.TRANSCODING_DISABLE : videoCodecFromString(codec));
			destinationVideo.setImplementation(implementationFromString(value(video, "Implementation")));
			// GPUID defaults to -1 when absent or not a number.
			destinationVideo.setGPUID(intValue(video, "GPUID", -1));
			if (value(video, "Profile") != null)
				destinationVideo.setProfile(value(video, "Profile"));
			loadBitrate(video, destinationVideo);
			// The destination's current values serve as defaults, so an absent element leaves them
			// unchanged.
			destinationVideo.setKeyFrameIntervalFollowSource(boolValue(video, "KeyFrameInterval/FollowSource", destinationVideo.isKeyFrameIntervalFollowSource()));
			destinationVideo.setKeyFrameIntervalInterval(intValue(video, "KeyFrameInterval/Interval", destinationVideo.getKeyFrameIntervalInterval()));
			destinationVideo.setFrameSizeFitMode(frameSizeFitModeFromString(value(video, "FrameSize/FitMode"), destinationVideo.getFrameSizeFitMode()));
			// Width and height default to 0 when absent or not numbers.
			destinationVideo.setFrameSizeWidth(intValue(video, "FrameSize/Width", 0));
			destinationVideo.setFrameSizeHeight(intValue(video, "FrameSize/Height", 0));
			// Crop and source rectangle are set to null when absent or not made of four parts,
			// replacing any earlier value.
			destinationVideo.setCrop(rectValue(video, "FrameSize/Crop"));
			destinationVideo.setSrcRect(rectValue(video, "FrameSize/SourceRectangle"));
			destinationVideo.setSkipFrameCount(intValue(video, "SkipFrameCount", 0));
			loadParameters(video, destinationVideo.getEncodingParameters());
		}

		Element audio = child(encode, "Audio");
		if (audio != null)
		{
			TranscoderStreamDestinationAudio destinationAudio = destination.addAudio();
			String codec = value(audio, "Codec");
			destinationAudio.setCodec(codec == null ? TranscoderStream.TRANSCODING_DISABLE : audioCodecFromString(codec));
			loadBitrate(audio, destinationAudio);
			loadParameters(audio, destinationAudio.getEncodingParameters());
		}
	}

	private static int implementationFromString(String implementation)
	{
		// Implementations are given by number only; null or non-numeric text gives
		// ENCODING_IMPLEMENTATION_DEFAULT.
		if (implementation == null)
			return TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
		try
		{
			return Integer.parseInt(implementation);
		}
		catch (NumberFormatException e)
		{
			return TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
		}
	}

	/**
	 * Fills the transcoder stream from the template at templateURL (a file: or http: URL);
	 * true if it held at least one encode.
	 */
	public static boolean loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURL)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace handling is off, so getNodeName compares plain element names. If the
			// parser factory lacks one of the features set below, it throws, and the catch returns
			// false.
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			// parse(String) takes its argument as a URI, so templateURL must be a URI, not a bare
			// file path.
			Document document = factory.newDocumentBuilder().parse(templateURL);
			// Transcode must be a direct child of the root element, and the root's own name is not
			// checked.
			Element transcode = child(document.getDocumentElement(), "Transcode");
			if (transcode == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("Transcoder template has no Transcode element: " + templateURL);
				return false;
			}

			// Properties are loaded as soon as Transcode is found, so if a later step throws they
			// stay on the transcoder even though the result is false.
			XMLUtils.loadConfigProperies(transcode, "Properties", liveStreamTranscoder.getProperties());

			TranscoderStreamSource source = transcoderStream.getSource();
			Element decode = child(transcode, "Decode");
			// Decode settings touch the source's video and audio only when their elements exist;
			// otherwise the source keeps what it had.
			if (decode != null)
			{
				XMLUtils.loadConfigProperies(decode, "Properties", source.getProperties());
				Element decodeVideo = child(decode, "Video");
				if (decodeVideo != null)
				{
					source.getVideo().setImplementation(implementationFromString(value(decodeVideo, "Implementation")));
					source.getVideo().setDeinterlace(boolValue(decodeVideo, "Deinterlace", false));
					loadParameters(decodeVideo, source.getVideo().getEncodingParameters());
				}
				Element decodeAudio = child(decode, "Audio");
				if (decodeAudio != null)
					source.getAudio().setImplementation(implementationFromString(value(decodeAudio, "Implementation")));
			}

			for (Element encode : children(child(transcode, "Encodes"), "Encode"))
			{
				TranscoderStreamDestination destination = new TranscoderStreamDestination();
				loadEncode(encode, destination);
				// An Encode without a Name is parsed and then dropped.
				if (destination.getName() == null)
					continue;
				transcoderStream.putDestination(destination.getName(), destination);
			}

			for (Element group : children(child(transcode, "StreamNameGroups"), "StreamNameGroup"))
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				// Group Name and StreamName may be null. Member EncodeNames are not checked
				// against the loaded encodes.
				nameGroup.setName(value(group, "Name"));
				nameGroup.setStreamName(value(group, "StreamName"));
				for (Element memberElement : children(child(group, "Members"), "Member"))
				{
					TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
					member.setName(value(memberElement, "EncodeName"));
					nameGroup.addMember(member);
				}
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}

			// Init runs only after all encodes and groups are in place: the source first, then
			// each destination's video, audio and data parts. An exception here also makes the
			// result false, while the destinations already put stay on the stream.
			source.init(liveStreamTranscoder, transcoderStream);
			for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
			{
				if (destination.getVideo() != null)
					destination.getVideo().init(destination);
				if (destination.getAudio() != null)
					destination.getAudio().init(destination);
				if (destination.getData() != null)
					destination.getData().init(destination);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("Cannot load transcoder template " + templateURL, e);
			return false;
		}
		// The result follows transcoderStream.isEmpty, so a template that parsed but put nothing
		// gives false.
		return !transcoderStream.isEmpty();
	}

	/**
	 * The picture of a native video frame (BGRA, ARGB or 4:2:0 YUV as I420, YV12 or NV12)
	 * as an RGB image; null if the frame holds none.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		// A null frame, or one whose a() is false, gives null before any other field is read.
		if (frame == null || !frame.a())
			return null;
		int width = frame.width;
		int height = frame.height;
		byte[] b = frame.bytes;
		int offset = frame.frameStartOffset;
		int stride = frame.stride;
		int fourcc = (int)frame.fourcc;
		// TYPE_INT_RGB keeps no alpha, so BGRA and ARGB frames lose transparency.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int rgb;
				// Every fourcc other than BGRA or ARGB, unknown ones included, is read as 4:2:0
				// YUV.
				if (fourcc == TranscoderStream.FOURCC_BGRA || fourcc == TranscoderStream.FOURCC_ARGB)
				{
					// Four bytes per pixel in memory order. BGRA has red at p+2; ARGB starts with
					// alpha, so red is at p+1.
					int p = offset + y * stride + x * 4;
					if (fourcc == TranscoderStream.FOURCC_BGRA)
						rgb = ((b[p + 2] & 0xff) << 16) | ((b[p + 1] & 0xff) << 8) | (b[p] & 0xff);
					else
						rgb = ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
				}
				else
				{
					int lumaSize = stride * height;
					int chromaStride = fourcc == TranscoderStream.FOURCC_NV12 ? stride : stride / 2;
					int chromaSize = chromaStride * (height / 2);
					// Chroma starts after stride*height bytes of luma, and each chroma sample
					// covers a 2x2 block, hence y/2 and x/2. NV12 interleaves U and V at full
					// stride, while I420 and YV12 keep two half-stride planes, the second
					// chromaSize bytes after the first. For stride 640, height 360 and pixel
					// (10,5) in I420: c = offset+230400+2*320, U is at c+5, and V is at c+57600+5.
					int c = offset + lumaSize + (y / 2) * chromaStride;
					int u;
					int v;
					if (fourcc == TranscoderStream.FOURCC_NV12)
					{
						u = b[c + (x / 2) * 2] & 0xff;
						v = b[c + (x / 2) * 2 + 1] & 0xff;
					}
					else
					{
						int first = b[c + x / 2] & 0xff;
						int second = b[c + chromaSize + x / 2] & 0xff;
						// YV12 stores the V plane before the U plane, so the two reads swap roles.
						u = fourcc == TranscoderStream.FOURCC_YV12 ? second : first;
						v = fourcc == TranscoderStream.FOURCC_YV12 ? first : second;
					}
					int l = (b[offset + y * stride + x] & 0xff) - 16;
					// Fixed-point conversion: the coefficients are scaled by 256, and +128 rounds
					// before the shift. For l=219 and u=v=128, red is (298*219+128)>>8 = 255.
					int r = clamp((298 * l + 409 * (v - 128) + 128) >> 8);
					int g = clamp((298 * l - 100 * (u - 128) - 208 * (v - 128) + 128) >> 8);
					int bl = clamp((298 * l + 516 * (u - 128) + 128) >> 8);
					rgb = (r << 16) | (g << 8) | bl;
				}
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	private static int clamp(int value)
	{
		// Keeps each channel within 0 to 255, since the sums can overshoot on either side.
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
