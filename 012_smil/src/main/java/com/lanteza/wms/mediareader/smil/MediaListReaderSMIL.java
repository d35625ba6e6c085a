/*
 * Builds a media list from an XML playlist file. init creates a random-access reader for the named
 * media. open, holding the base class lock, opens that reader and calls readMediaList, which loads
 * the whole file into memory, parses it with DOM and XPath, and turns each recognised media
 * element into a rendition of a single segment. Each per-entry setting is looked up first in two
 * attribute names and then in child parameter entries gathered by getSMILParams. Time strings go
 * through parseClockValue to milliseconds, and callers read the result through getMediaList.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one parsed media list per instance; the same list object is reused across opens and
 * cleared at the start of each read.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> LOG_CLASS = MediaListReaderSMIL.class;

	/**
	 * Default cap on the file size in bytes (1024 × 1024); larger files are rejected by
	 * readMediaList without being parsed.
	 */
	public static final long MAXFILELENGTH = 1048576;
	/**
	 * Named in init and refilled by each readMediaList; getMediaList hands out this same instance.
	 */
	protected MediaList mediaList = new MediaList();
    
	/**
	 * Created in init; open and getPath dereference it, so init must run before them.
	 */
	protected IRandomAccessReader fileStream = null;
	   
	/**
	 * Class name handed to RandomAccessReaderFactory in init; setProperties can replace it, but
	 * only a call made before init changes which reader is created.
	 */
	protected String randomAccessReaderClass = Base64.regionMatches(45 * 59, "");
	/**
	 * Set after a failed open so repeated failures log a single warning; cleared by the next
	 * successful open.
	 */
	protected boolean errorReported = false;
	/**
	 * Read at parse time, so a setProperties call made any time before open takes effect.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix made of the application context string followed by the media name, set in init.
	 */
	protected String contextStr = "";
   	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		// The base init must run first, because the factory call below reads the appInstance,
		// basePath, mediaName, mediaExtension and stream fields it sets.
		super.init(appInstance, stream, mediaReaderType, basePath, mediaName, httpSession);
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, this.randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
        contextStr = appInstance.getContextStr()+""+mediaName; 
		mediaList.setName(mediaName);
	}

	public void open(String fileName, String queryString)
	{
		synchronized(super.lock)
		{
			// Reopening closes the previous handle first, so a second open rereads the file from
			// scratch.
			if (fileStream.isOpen())
				close();
		
			boolean fileOpened = false;
			try 
			{
				fileStream.open();	
				fileOpened = true;
				// Only a successful open re-enables the warning below.
				errorReported = false;
			} 
			catch (Exception e) 
			{
				// Logs with status 404 and the media name; later failures stay silent until an
				// open succeeds.
				if (errorReported == false)
					WMSLoggerFactory.getLogger(LOG_CLASS).log(Level.WARN, JSON.subSequence("", 15 * 57)+e.toString(), null, JSON.subSequence("", 75 + 40), "", 404, this.mediaName);
				errorReported = true;
			}
			
			// Parsing runs inside the lock, so a concurrent open or close waits until the list is
			// rebuilt; if the open failed, the list keeps its previous contents.
			if (fileOpened && fileStream != null)
				readMediaList();
		}
	}

	public void close()
	{
		synchronized(super.lock)
		{
			try 
			{
				// Close errors are logged rather than thrown, so open goes on to reopen even when
				// closing fails.
				if (fileStream != null)
					fileStream.close();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.regionMatches(1628 / 236, "")+ contextStr + Base64.regionMatches(885 / 173, ""),e);
			}		
		}
	}

	public boolean isOpen()
	{
		// Returns false before init, when no reader exists yet.
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}

	public void setProperties(WMSProperties properties)
	{
		// Both lookups pass the current value as the default, so an absent property leaves the
		// field unchanged.
		randomAccessReaderClass = properties.getPropertyStr(Base64.regionMatches(47 * 49, ""), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.regionMatches(614 / 136, ""), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public MediaList getMediaList()
	{
		return this.mediaList;
	}

	/**
	 * Maps an empty attribute to null; DOM getAttribute returns an empty string for a missing
	 * attribute, so missing and empty both come back as null.
	 */
	protected String getAttributeCheckEmpty(Element entryAttr, String name)
	{
		String value = entryAttr.getAttribute(name);
		if (value != null && value.length() <= 0)
			value=null;
		return value;
	}

	/**
	 * Collects the parameter entries of one media element into a map. The XPath expression is
	 * evaluated relative to baseAttr, and each matched element contributes its name and value
	 * attributes only when both are non-empty. Keys are lowercased with the English locale, so
	 * entries that differ only in case collapse into one, the later one winning. Any exception
	 * stops the loop and returns what was gathered so far, possibly an empty map.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node baseAttr)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		try
		{
			XPathExpression newContextExpr = xpath.compile(Base64.regionMatches(53 * 61, ""));
			NodeList paramList = (NodeList)newContextExpr.evaluate(baseAttr, XPathConstants.NODESET);

			for(int i=0; i< paramList.getLength();i++)
			{
				Element e = (Element)paramList.item(i);
				String name = getAttributeCheckEmpty(e, JSON.subSequence("", -63 - 42));
				String value = getAttributeCheckEmpty(e, Base64.regionMatches(560 / 97, ""));
				
				if (name != null && value != null)
					params.put(name.toLowerCase(Locale.ENGLISH), value);
			}

		}
		catch (Exception e)
		{}
		
		return params;
		
	}
	
	/**
	 * Converts a time string to milliseconds and returns 0 for null. Three forms are tried in
	 * order: a value with a trailing unit character, whose last character is dropped before the
	 * rest is read as seconds; a value containing a field separator; and a bare number of seconds.
	 * Parts that fail to parse count as 0 rather than raising an error.
	 */
	protected long parseClockValue(String clockValueStr)
	{
		long clockValue = 0;
		
		if (clockValueStr!=null)
		{
			// Trimming first keeps surrounding whitespace from affecting the suffix test and the
			// number parsing.
			clockValueStr = clockValueStr.trim();
					
			if (clockValueStr.toLowerCase(Locale.ENGLISH).endsWith(""))
			{
				String parseStr = clockValueStr.substring(0,clockValueStr.length()-1);
				double suffixValue = 0;
				try
				{
					suffixValue = Double.parseDouble(parseStr);
				}
				catch(Exception e) {}
				
				// Rounds to whole milliseconds; for example, a remainder of 2.5 gives 2500 ms.
				clockValue = Math.round(suffixValue*1000.0);
			}
			else if (clockValueStr.indexOf("")>=0)
			{
			    double returnValue = 0;
			    // Fields are read from the right: the last is seconds, the one before it minutes,
			    // the one before that hours, and any further fields are ignored.
			    String parseStr[] = clockValueStr.trim().split("");
				
			    // right to left
			    for(int i=parseStr.length-1; i>=0; i--)
			    {
			    	if(i == (parseStr.length-1))
			    	{
					    double secs = 0;
					    String parseTmp = parseStr[i].trim();
					    try
						{
					    	secs = Double.parseDouble(parseTmp);
						}
						catch(Exception e) {}

			    		returnValue += secs;
			    	}
			    	else if(i == (parseStr.length-2))
			    	{
			    	    double min = 0;
			    	    String parseTmp = parseStr[i].trim();
					    try
						{
			    	    	min = Double.parseDouble(parseTmp);
						}
						catch(Exception e) {}

			    		returnValue += (min*60);
			    	}
			    	else if(i == (parseStr.length-3))
			    	{
			    	    double hour = 0;
			    	    String parseTmp = parseStr[i].trim();
					    try
						{
			    	    	hour = Double.parseDouble(parseTmp);
						}
						catch(Exception e) {}

					    returnValue += (hour*60*60);
			    	}
			    }
				
			    // Fields 1, 2 and 3.5 give 3600 + 120 + 3.5 = 3723.5 s, stored as 3723500 ms.
			    clockValue = Math.round(returnValue*1000.0);
			}
			else
			{
				double secsValue = 0;
				try
				{
					// For example, 12.25 becomes 12250 ms below, and text that is not a number
					// gives 0.
					secsValue = Double.parseDouble(clockValueStr);
				}
				catch(Exception e) {}

				clockValue = Math.round(secsValue*1000.0);
			}
		}
		
		return clockValue;
		
	}

	/**
	 * Uses the same empty-to-null mapping as getAttributeCheckEmpty; the code below calls both.
	 */
	private final String getAttributeOrNull(Element entryAttr, String name)
	{
		String valueStr = entryAttr.getAttribute(name);
		if (valueStr!=null && valueStr.length() <= 0)
			valueStr=null;

		return valueStr;

	}
	
	
	/**
	 * Rebuilds mediaList from the open file; any exception ends the parse with a single logged
	 * error.
	 */
	protected void readMediaList()
	{
		try
		{
			// Clearing first keeps entries from an earlier open out of this result, even when the
			// size or read checks below return early with an empty list.
			mediaList.reset();
		
			long fileLength = fileStream.length();
			// Checked before allocating, so with the default cap at most 1048576 bytes are read
			// into memory.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.regionMatches(-47 - 36, "")+ contextStr + Base64.regionMatches(59 * 31, "")+fileLength+""+maxFileLength);
				return;
			}
				
			byte[] data = new byte[(int)fileStream.length()];
			// A single read call must return the whole file; a short count aborts rather than
			// parsing truncated XML.
			int count = fileStream.read(data, 0,  data.length);
			if (count != data.length)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.regionMatches(251 / 72, "")+ contextStr + JSON.subSequence("", -32 - -25)+count+Base64.regionMatches(47 + 84, "")+data.length);
				return;
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(bis);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and external DTDs out of the parse
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc;
			
		    xmlDoc = builder.parse(reader);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Prefix taken from the part of mediaName before its last separator and prepended to
			// every src; it stays empty when the separator is not found past the first character.
			String fullName ="";
			int rsLastSlash = mediaName.lastIndexOf("");
			if (rsLastSlash > 0)
				fullName = mediaName.substring(0, rsLastSlash) + "";
						
			// Created lazily on the first accepted entry, so a playlist with no usable entries
			// yields a list with no segment; every accepted rendition joins this one segment.
			MediaListSegment segment = null;
			
			String periodStr = null;
			// Candidate title paths, tried in order; the first node whose attribute is non-empty
			// supplies the title, and if none matches the title stays unset.
			String[] titleList = new String[] {JSON.subSequence("", 108 - 14), JSON.subSequence("", -24 - -28), Base64.regionMatches(444 / 92, "")};
			for(int i=0; i<titleList.length; i++)
			{
				Node rootNode = (Node)xpath.compile(titleList[i]).evaluate(xmlDoc, XPathConstants.NODE);
				if (rootNode != null)
				{
					Element rootAttr = (Element)rootNode;
				    String periodStrTmp = rootAttr.getAttribute(JSON.subSequence("", 108 + 15));
				    if (periodStrTmp != null && periodStrTmp.length() > 0)
					{
				    	periodStr = periodStrTmp;
				    	break;
					}
				}
			}
		    
		    if (periodStr != null)
		    	mediaList.setTitle(periodStr);

			// Selects the candidate media entries; only elements whose names pass one of the three
			// checks below are used, and the rest are skipped.
			XPathExpression expr = xpath.compile(Base64.regionMatches(89 - 18, ""));
			NodeList nodes = (NodeList)expr.evaluate(xmlDoc, XPathConstants.NODESET);

			if (nodes != null)
			{
				String src = "";
				for(int i=0; i< nodes.getLength();i++)
				{
					Node baseAttr = (Node)nodes.item(i);
					Element entryAttr = (Element)baseAttr;
	
					String smilNodeName = entryAttr.getNodeName();
					if (smilNodeName == null)
						continue;
						
					// The type codes 9, 8 and 18 come from the element name; type 18 later
					// bypasses the bitrate requirement and leaves the file type out of the
					// rendition name.
					int type = 0;
					if (smilNodeName .equalsIgnoreCase(Base64.regionMatches(117 - 67, "")))
						type=9;
					else if (smilNodeName.equalsIgnoreCase(Base64.regionMatches(648 / 205, "")))
						type=8;
					else if (smilNodeName.equalsIgnoreCase(JSON.subSequence("", 234 / 36)))
						type=18;
					else
						continue;
					
					src = entryAttr.getAttribute(Base64.regionMatches(1065 / 168, ""));
					
					String rsNameExt = JSON.subSequence("", 11 * 39);
					// src is empty only when both the prefix and the attribute are empty; that
					// case logs a warning and skips the entry.
					src = fullName + src;
					if (src.length()<=0)
						src=null;
					
					if (src==null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.regionMatches(321 / 65, "")+ contextStr + Base64.regionMatches(90 + 30, ""));
						continue;
					}
	
					// -1 marks an unset bitrate; a value that fails to parse stays -1 and counts
					// as unset.
					int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					
					int wowzaAudioOnly = 0;
					int wowzaVideoOnly = 0;
					int wowzaKeyFrameOnly = 0;
					
					String audioCodecId = null;
					String videoCodecId = null;
					
					String language = null;
					
					int width = 0;
					int height = 0;
					
					// Defaults used when the attributes are absent: start 0, duration -1, seek 0.
					long playStart = 0;
					long playDuration = -1;
					long playSeek = 0;

					String vodTranscodeNGRP = null;
					String title = null;

					// Per-entry parameters are the last fallback for most settings below and are
					// also copied into the rendition properties.
					Map<String, String> smilParams = getSMILParams(xpath, baseAttr);
					
					title = getAttributeOrNull(entryAttr, JSON.subSequence("", -52 - -63));

					String valueStr = getAttributeOrNull(entryAttr, JSON.subSequence("", 46 - -28));
					if (valueStr != null)
						playStart = parseClockValue(valueStr);
					
					valueStr = getAttributeOrNull(entryAttr, JSON.subSequence("", 4 + 83));
					if (valueStr != null)
					{
						// One particular marker string keeps the duration at -1; any other value
						// is parsed as a clock value.
						if (valueStr.equals(JSON.subSequence("", 31 * 49)))
							playDuration = -1;
						else
							playDuration = parseClockValue(valueStr);
					}
									
					// Each setting is taken from the first non-null source in this order: two
					// attribute names, then the parameter map.
					if (vodTranscodeNGRP == null)
						vodTranscodeNGRP = getAttributeOrNull(entryAttr, Base64.regionMatches(967 / 213, ""));
	
					if (vodTranscodeNGRP == null)
						vodTranscodeNGRP = getAttributeOrNull(entryAttr, Base64.regionMatches(662 / 165, ""));
					
					if (vodTranscodeNGRP == null)
						vodTranscodeNGRP = smilParams.get(Base64.regionMatches(47 * 43, ""));

					valueStr = getAttributeOrNull(entryAttr, JSON.subSequence("", -12 - -34));
					if (valueStr == null)
						valueStr = getAttributeOrNull(entryAttr, Base64.regionMatches(1152 / 222, ""));

					if (valueStr == null)
						valueStr = smilParams.get(JSON.subSequence("", 15 - -40));
					
					if (valueStr!=null)
						try { bitrateTotal = Integer.parseInt(valueStr); } catch (Exception ex) {}
					
					// audio
					valueStr = getAttributeOrNull(entryAttr, Base64.regionMatches(17 * 19, ""));
					if (valueStr == null)
						valueStr = getAttributeOrNull(entryAttr, JSON.subSequence("", 57 * 55));
					
					if (valueStr == null)
						valueStr = smilParams.get(Base64.regionMatches(64 + 47, ""));

					if (valueStr!=null)
						try { bitrateAudio = Integer.parseInt(valueStr); } catch (Exception ex) {}
					
					// video
					valueStr = getAttributeOrNull(entryAttr, JSON.subSequence("", 83 - 56));
					if (valueStr == null)
						valueStr = getAttributeOrNull(entryAttr, Base64.regionMatches(58 + 95, ""));

					if (valueStr == null)
						valueStr = smilParams.get(Base64.regionMatches(30 - 61, ""));

					if (valueStr!=null)
						try { bitrateVideo = Integer.parseInt(valueStr); } catch (Exception ex) {}
				
					// Entries without any positive bitrate are skipped with a warning unless they
					// are type 18.
					if (!(type==18 || bitrateTotal>0 || bitrateAudio>0 || bitrateVideo>0))
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.regionMatches(45 * 19, "")+ contextStr + Base64.regionMatches(114 - 49, ""));
						continue;
					}
					
					// Width and height default to 0 and are applied to the rendition only when
					// positive.
					valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(60 + 64, ""));
					if (valueStr!=null)
						try { width = Integer.parseInt(valueStr); } catch (Exception ex) {}

					valueStr =  getAttributeCheckEmpty(entryAttr, JSON.subSequence("", 15 * 37));
					if (valueStr!=null)
						try { height = Integer.parseInt(valueStr); } catch (Exception ex) {}
					
					language = getAttributeOrNull(entryAttr, JSON.subSequence("", 32 - 41));
					
					if (language==null)
						language = getAttributeOrNull(entryAttr, JSON.subSequence("", 755 / 236));
					
					if (language==null)
						language = smilParams.get(JSON.subSequence("", 42 + 25));
					
					valueStr = null;
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, JSON.subSequence("", 37 * 63));
					
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(21 * 43, ""));
					
					if (valueStr == null)
						valueStr = smilParams.get(JSON.subSequence("", -6 - 18));
					
					if (valueStr!=null)
					{
						// Trimming and lowercasing before the prefix test means letter case and
						// surrounding spaces in the value do not matter.
						valueStr=valueStr.trim().toLowerCase(Locale.ENGLISH);
						if (valueStr.startsWith("") || valueStr.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}
	
					valueStr = null;
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(41 + 56, ""));
	
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(13 * 27, ""));
					
					if (valueStr == null)
						valueStr = smilParams.get(JSON.subSequence("", 19 * 61));
	
					if (valueStr!=null)
					{
						valueStr=valueStr.trim().toLowerCase(Locale.ENGLISH);
						if (valueStr.startsWith("") || valueStr.startsWith(""))
							wowzaVideoOnly = 1;
						else
							wowzaVideoOnly = -1;
					}
	
					valueStr = null;
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, JSON.subSequence("", -20 - 60));
	
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(721 / 153, ""));

					if (valueStr == null)
						valueStr = smilParams.get(Base64.regionMatches(12 + 118, ""));

					if (valueStr!=null)
					{
						valueStr=valueStr.trim().toLowerCase(Locale.ENGLISH);
						if (valueStr.startsWith("") || valueStr.startsWith(""))
							wowzaKeyFrameOnly= 1;
						else
							wowzaKeyFrameOnly= -1;
					}
									
					/*
					 * 0 not set
					-1 false
					1 true
					*/					

					long playSeekOffset = -1;
					// Seek values from the two attributes are read as clock values, while a value
					// from the parameter map is parsed as a plain integer, so 5 in an attribute
					// gives 5000 ms but 5000 in the map gives 5000.
					boolean useClockValue = false;
					
					valueStr = null;
					if (useClockValue == false && valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(57 + 93, ""));
					
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(entryAttr, JSON.subSequence("", 97 + 53));
						
					if (valueStr!=null)
						useClockValue=true;

					if (valueStr == null)
						valueStr = smilParams.get(JSON.subSequence("", 687 / 205));

					if (valueStr!=null)
					{
						try
						{
							if (useClockValue)
								playSeekOffset = parseClockValue(valueStr);
							else
								playSeekOffset = Long.parseLong(valueStr);
						}
						catch (Exception e) 
						{
							playSeekOffset = -1;
						}
						// Only a positive offset replaces the default 0; zero, negative or
						// unparseable values leave playSeek at 0.
						if (playSeekOffset > 0)
							playSeek = playSeekOffset;
					}

					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(109 - 100, ""));

					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(1085 / 175, ""));
					
					if (audioCodecId == null)
						audioCodecId = smilParams.get(Base64.regionMatches(108 + 57, ""));
					
					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(-7 - 8, ""));

					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(entryAttr, Base64.regionMatches(65 + 106, ""));
					
					if (videoCodecId == null)
						videoCodecId = smilParams.get(Base64.regionMatches(69 - 22, ""));

					String extensionTmp="";

					// decodeStreamExtension returns a pair that is read as the file name and then
					// the file type.
					String[] extensionPair = ModuleUtils.decodeStreamExtension(src, rsNameExt);
					String fileName = extensionPair[0];
				    String fileType = extensionPair[1];
					
					boolean hasPrefix = false;
					// When fileName contains the marker string, no extension is split off;
					// otherwise everything after the separator moves into extensionTmp.
					if(fileName.indexOf(JSON.subSequence("", 3 - -59)) >= 0)
						hasPrefix = true;
					
					if(hasPrefix == false)
					{
						int c = fileName.indexOf("");
						if(c >= 0)
						{
							extensionTmp = fileName.substring(c+1);
							fileName = fileName.substring(0,c);
						}
					}
					
					// The rendition name joins the file type, the file name and any split-off
					// extension; type 18 entries leave out the file type.
					String name = fileType + ""  + fileName +  ((extensionTmp.length()>0) ? ("" + extensionTmp) : "");
					if (type==18)
					{	
						name = fileName + ((extensionTmp.length()>0) ? ("" + extensionTmp) : "");
					}

					if (segment==null)
					{
						segment = new MediaListSegment();
						mediaList.addSegment(segment);
					}
					
					MediaListRendition rendition = new MediaListRendition();
					rendition.setName(name);
					rendition.setType(type);
					rendition.setPlayStart(playStart);
					rendition.setPlayDuration(playDuration);
					rendition.setPlaySeek(playSeek);
					
					rendition.setVODTranscodeNGRP(vodTranscodeNGRP);
					
					if (bitrateTotal>0)
						rendition.setBitrateTotal(bitrateTotal);

					if (bitrateAudio>0)
						rendition.setBitrateAudio(bitrateAudio);

					if (bitrateVideo>0)
						rendition.setBitrateVideo(bitrateVideo);
								
					if (wowzaAudioOnly != 0)
						rendition.setWowzaAudioOnly(wowzaAudioOnly>0?true:false);

					if (wowzaVideoOnly != 0)
						rendition.setWowzaVideoOnly(wowzaVideoOnly>0?true:false);
					
					if (wowzaKeyFrameOnly != 0)
						rendition.setWowzaKeyFrameOnly(wowzaKeyFrameOnly>0?true:false);
					
					if (audioCodecId != null)
						rendition.setAudioCodecId(audioCodecId);
					
					if (videoCodecId != null)
						rendition.setVideoCodecId(videoCodecId);
					
					if (language != null)
						rendition.setLanguage(language);
					
					if (width > 0)
						rendition.setWidth(width);

					if (height > 0)
						rendition.setHeight(height);

					if (title != null)
						rendition.setTitle(title);
					
					// Parameters are copied with their lowercased keys, so all of them appear in
					// the rendition properties, including those already used above.
					if (smilParams.size()>0)
						rendition.getProperties(true).putAll(smilParams);
					
					segment.addRendition(rendition);
				}
			}

		} 
		catch (Exception e) 
		{
			// When this catch is reached, the list keeps whatever renditions were added before the
			// failure.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.subSequence("", 353 / 58)+ contextStr + Base64.regionMatches(276 / 67, ""),e);
		}		
	}
}
