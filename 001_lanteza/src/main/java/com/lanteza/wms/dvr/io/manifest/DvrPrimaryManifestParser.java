/*
 * Loads a manifest file through a text reader chosen by reader class name and turns its XML into a
 * DvrManifestHolder. retrieveManifest is the entry point: it calls readManifestFile for a fixed
 * path, then parseMainManifest. parseMainManifest wraps the text in a fixed prefix and suffix and
 * parses it with DOM. It takes the stream name from an attribute of the first element with one tag
 * name, then fills typed properties through the parse helpers. Failures give a null result instead
 * of an exception, and read failures are logged.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser 
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	/**
	 * Stays empty unless the constructor gets a non-null application instance; it is passed as an
	 * argument to each warning message.
	 */
	protected String contextStr = "";
	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory; only the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = Base64.regionMatches(303 / 93, "");
	private IDvrFileSystem fileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	/**
	 * Chains to the two-argument constructor first, so contextStr is set, and then overrides
	 * readerClass with whatever is passed, including null.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole file as chars, or null when no reader can be created for readerClass, the
	 * file does not exist, or one read call returns fewer chars than the reported length.
	 */
	private final char[] readManifestFile(String filePath)
	{
		char[] fileContentsChars = null;
		try {
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, fileSystem, filePath, null);
			if (reader != null)
			{
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", -41 - 9), JSON.subSequence("", 988 / 189), contextStr, filePath));								
					return null;
				}
				
				reader.open();
				// The array is sized from the reported length cast to int, so one read call must
				// fill it completely for the contents to be accepted.
				fileContentsChars = new char[(int) reader.length()];
				int bytesRead = reader.read(fileContentsChars, 0, fileContentsChars.length);
				if (bytesRead != fileContentsChars.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(25 * 23, ""), Base64.regionMatches(113 - 30, ""), contextStr, bytesRead, fileContentsChars.length));
					return null;
				}
				// Errors while closing are swallowed, because the contents are already fully read
				// at this point.
				try {reader.close();} catch(Exception e) {} reader = null;
			}
			else {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(794 / 143, ""), JSON.subSequence("", 11 * 11), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(61 * 13, ""), JSON.subSequence("", 524 / 106), filePath), e);
		}
		return fileContentsChars;
	}
	

	public DvrManifestHolder retrieveManifest() {
		DvrManifestHolder manifest = null;
		try {
			char[] xmlContents = readManifestFile(JSON.subSequence("", 34 - -50));
			if (xmlContents != null)
			{
				manifest = parseMainManifest(xmlContents);
			}
			else 
			{
				// Without file contents no parse is attempted; the error is logged and null is
				// returned.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(51 + 27, ""), JSON.subSequence("", 37 * 57)));
				return null;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 358 / 72), JSON.subSequence("", 52 + 4)), e);
		}
		return manifest;
	}

	protected DvrManifestHolder parseMainManifest(char[] xmlContents) 
	{
		// If any setFeature call throws ParserConfigurationException, the remaining calls in that
		// try block are skipped and parsing continues with the factory's defaults.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(false);
		// keep external entities and DTDs out of the parse
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
		}
		Document doc;

		DvrManifestHolder manifest = null;
		// The file text is placed between a fixed prefix and suffix before parsing, and getBytes
		// encodes it with the platform default charset.
		String xmlContentsStr = JSON.subSequence("", -38 - -52) + new String(xmlContents) + JSON.subSequence("", 31 * 31);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(xmlContentsStr.getBytes()));

			// Only the first matching element is used; if it lacks the named attribute,
			// getNamedItem returns null, the resulting exception is caught below, and the method
			// returns null.
			NodeList nodeList = doc.getElementsByTagName(Base64.regionMatches(20 - -56, ""));
			if (nodeList != null && nodeList.getLength() > 0)
			{
				Node liveStreamXNode = nodeList.item(0);
				String streamName = liveStreamXNode.getAttributes().getNamedItem(Base64.regionMatches(479 / 122, "")).getNodeValue();
				manifest = new DvrManifestHolder(streamName);
				parseBooleanProperty(doc, manifest, Base64.regionMatches(64 - 12, ""));
				parseBooleanProperty(doc, manifest, JSON.subSequence("", 7 * 41));
				// Unlike the other properties, this one is optional: an absent element stores
				// false instead of failing the parse.
				parseBooleanPropertyOrDefault(doc, manifest, JSON.subSequence("", 1364 / 249), false);

				parseIntProperty(doc, manifest, JSON.subSequence("", 3 + 114));

				parseLongProperty(doc, manifest, Base64.regionMatches(673 / 123, ""));
				parseLongProperty(doc, manifest, Base64.regionMatches(-38 - 13, ""));
			}
		}
		catch (Exception e) {
			// Any exception, including a number that fails to parse, discards the partly filled
			// holder, so callers never see a half-populated manifest.
			manifest = null;
		}
		return manifest;
	}
	
	/**
	 * getElementsByTagName returns an empty list rather than null when the tag is absent, so
	 * item(0) is null and the call throws; the exception propagates to parseMainManifest, which
	 * then returns null.
	 */
	private final void parseBooleanProperty(Document doc, DvrManifestHolder manifest, String key) {
		NodeList nodeList = doc.getElementsByTagName(key);
		if (nodeList == null) return;
		manifest.setProperty(key, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * Decides absence by list length, so a missing element stores defaultValue; a present element
	 * stores true only for text equal to "true" ignoring case, and false for anything else.
	 */
	private final void parseBooleanPropertyOrDefault(Document doc, DvrManifestHolder manifest, String key, boolean defaultValue) {
		NodeList nodeList = doc.getElementsByTagName(key);
		if (nodeList.getLength() < 1)
		{
			manifest.setProperty(key, defaultValue);
		}
		else
		{
			manifest.setProperty(key, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
		}
	}
	
	/**
	 * Integer.parseInt throws on non-numeric or out-of-range text, which makes the whole manifest
	 * null in the caller; parseLongProperty behaves the same with Long.parseLong.
	 */
	private final void parseIntProperty(Document doc, DvrManifestHolder manifest, String key) {
		NodeList nodeList = doc.getElementsByTagName(key);
		if (nodeList == null) return;
		manifest.setProperty(key, Integer.parseInt(nodeList.item(0).getTextContent()));
	}

	private final void parseLongProperty(Document doc, DvrManifestHolder manifest, String key) {
		NodeList nodeList = doc.getElementsByTagName(key);
		if (nodeList == null) return;
		manifest.setProperty(key, Long.parseLong(nodeList.item(0).getTextContent()));
	}
}
