/*
 * Reads one container's manifest file and turns each matching XML element in it into a
 * DvrEntryHolder. retrieveContainerManifest is the public entry point. readContainer gets the text
 * through a reader from DvrTextReaderFactory, parseContainer builds a DOM from it and walks the
 * elements, and parseEntry with the parseOptional helpers reads each element's attributes.
 * contextStr is fixed at construction and passed to every log message. A file that cannot be read
 * gives null, while a bad entry or attribute is logged and then dropped or given a default value.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name passed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.regionMatches(9*45,"");
	protected String contextStr = "";
	private IDvrFileSystem fileSystem; 
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if(this.appInstance != null) {
			// With a file system, the context comes from its stream container; otherwise it comes
			// from the application instance. With a null appInstance the context stays empty.
			this.contextStr = fileSystem == null ? this.appInstance.getContextStr() : fileSystem.getStreamContainer();
			// replaceAll treats its first argument as a regular expression and removes every match
			// from the context string.
			this.contextStr = this.contextStr.replaceAll(Base64.regionMatches(57*41,""),"");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Chains to the two-argument constructor first so contextStr is set, then overrides the
		// reader class.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Reads the whole manifest into a char array sized from reader.length(). Returns null when no
	 * reader is created, the file does not exist, or the single read returns fewer characters than
	 * that length. Exceptions are logged rather than thrown.
	 */
	private final char[] readContainer(String containerName) {
		IDvrTextReader reader = null;
		char[] container = null;
		Exception lastErr = null;
		try {
			// The path is the container name, the file-system separator, and then the manifest
			// name that DvrManifestUtils builds from the same container name.
			String containerFilePath = containerName+IDvrFileSystem.separator+DvrManifestUtils.createContainerManifestName(containerName);
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, this.fileSystem, containerFilePath, null);
			if(reader == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(
						JSON.subSequence("",1340/197),
					JSON.subSequence("",647/196), contextStr, containerName, readerClass
				));
				return null;
			}
			if(!reader.exists()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(
					Base64.regionMatches(727/206,""),
					JSON.subSequence("",21*23), contextStr, containerName, containerFilePath
				));
				return null;
			}
			
			reader.open();
			// The length is cast to int and the whole file is held in memory at once.
			container = new char[(int)reader.length()];
			int count = reader.read(container, 0, container.length);
			// Only one read call is made, so a short read such as 100 of 120 characters counts as
			// a failure and returns null.
			if(count != container.length) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(
					Base64.regionMatches(6+42,""), 
					JSON.subSequence("",38+62), contextStr, containerName, count, container.length
				));
				return null;
			}

			lastErr = null;
			try {
				// Errors on close are ignored because the content has already been read into the
				// array.
				reader.close();
			}
			catch(Exception e) {}
		}
		catch(Exception e) {
			lastErr = e;
		}
		if(lastErr != null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				Base64.regionMatches(33-(-47),""), 
				Base64.regionMatches(30+70,""), contextStr, containerName
			), lastErr);			
		}
		return container;
	}
	
	/**
	 * Returns null only when readContainer gives null; otherwise it returns a list, which is empty
	 * if parsing failed. DvrManifestReader skips a container only when it gets null.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
		char[] container = null;
		List<DvrEntryHolder> containerEntries = new ArrayList<DvrEntryHolder>();
		try {
			container = readContainer(containerName);
			if(container == null) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(
					JSON.subSequence("",832/227), Base64.regionMatches(4+101,""), contextStr, containerName
				));
				return null;
			}
			containerEntries = parseContainer(container);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",78+71), Base64.regionMatches(91+105,""), contextStr, containerName
			), e);
		}
		return containerEntries;
	}

	/**
	 * Puts fixed leading and trailing text around the raw container text, parses the result, and
	 * builds an entry from each element with the looked-up tag name, in document order. A parse
	 * error is logged and an empty list is returned.
	 */
	private final List<DvrEntryHolder> parseContainer(char[] container) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		// keep the parser from resolving external entities
		try {
			// A parser that rejects these feature names throws, and the error is ignored;
			// entity-reference expansion is still turned off below.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(Exception e) {}
		dbFactory.setExpandEntityReferences(false);
		List<DvrEntryHolder> manifest = new ArrayList<DvrEntryHolder>();

		String xmlText = JSON.subSequence("",1562/227) + new String(container) + JSON.subSequence("",35+124);
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document xmlDoc = dBuilder.parse(new ByteArrayInputStream(xmlText.getBytes()));
			NodeList nList = xmlDoc.getElementsByTagName(JSON.subSequence("",26-(-54)));
			if(nList != null && nList.getLength() > 0 ) {
				for(int i=0; i<nList.getLength(); i++) {
					// parseEntry returns null for an element whose required attribute is missing
					// or malformed; that element is dropped and the rest still load.
					DvrEntryHolder entry = parseEntry(nList.item(i));
					if(entry != null)
						manifest.add(entry);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",25-(-26)), Base64.regionMatches(108-80,""), contextStr
			), e);
		}
		return manifest;
	}
	
	/**
	 * Three attributes are required and read with Integer.decode or Long.decode, which accept
	 * decimal, 0x hex and leading-zero octal, so "010" gives 8. If one is missing, getNamedItem
	 * returns null, the call on it throws, and the entry becomes null.
	 */
	private final DvrEntryHolder parseEntry(Node node) {
		DvrEntryHolder entry = null;
		try {
			NamedNodeMap attr = node.getAttributes();
			int index = Integer.decode(attr.getNamedItem(JSON.subSequence("",14-(-54))).getTextContent());
			int type = Integer.decode(attr.getNamedItem(Base64.regionMatches(29*29,"")).getTextContent());
			long start = Long.decode(attr.getNamedItem(JSON.subSequence("",9*59)).getTextContent());
			
			// optionals
			long stop = parseOptionalLongItem(attr,Base64.regionMatches(425/82,""),0);
			int size = parseOptionalIntItem(attr,Base64.regionMatches(19-(-44),""),0);
			String path = parseOptionalStringItem(attr,Base64.regionMatches(9+13,""),null);
			String audioCodec = parseOptionalStringItem(attr,JSON.subSequence("",61*17),null);
			String videoCodec = parseOptionalStringItem(attr,Base64.regionMatches(15*15,""),null);
			String metadata = parseOptionalStringItem(attr,JSON.subSequence("",101+18),null);
			long dvrTime = parseOptionalLongItem(attr,JSON.subSequence("",-(25)-2),0);
			long packetTime = parseOptionalLongItem(attr,Base64.regionMatches(40+10,""),0);
			int chunkIndex = parseOptionalIntItem(attr,Base64.regionMatches(43*51,""),0);
			long utcTime = parseOptionalLongItem(attr,JSON.subSequence("",54-(-46)),0);
			String name = parseOptionalStringItem(attr,JSON.subSequence("",534/85),null);
			String encBase64 = parseOptionalStringItem(attr,Base64.regionMatches(76-57,""),null);
			
			entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",47*49), JSON.subSequence("",-(55)-51), contextStr, node.getTextContent()
			), e);
			entry = null;
		}
		return entry;
	}
	
	/**
	 * Returns the attribute text, or defValue when the attribute is absent. No parsing is done, so
	 * only a DOM error can reach the catch.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attr, String key, String defValue) {
		String val = defValue;
		Node item = attr.getNamedItem(key);
		try {
			if(item != null) {
				val = item.getTextContent(); 
			}
		}
		catch(Exception e) {
			val = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",925/172), JSON.subSequence("",87+100), contextStr, key, item == null ? Base64.regionMatches(1039/221,"") : item.getTextContent()
			), e);
		}
		return val;
	}

	/**
	 * Uses Long.decode, so "0x10" gives 16. A malformed value such as "12ms" is logged and
	 * replaced by defValue, and the rest of the entry still loads.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attr, String key, long defValue) {
		long val = defValue;
		Node item = attr.getNamedItem(key);
		try {
			if(item != null) {
				val = Long.decode(item.getTextContent()); 
			}
		}
		catch(Exception e) {
			val = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",99+118), Base64.regionMatches(17*31,""), contextStr, key, item == null ? Base64.regionMatches(11*9,"") : item.getTextContent()
			), e);
		}
		return val;
	}

	/**
	 * Works like the long variant but uses Integer.decode, so a value above 2147483647 throws and
	 * falls back to defValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attr, String key, int defValue) {
		int val = defValue;
		Node item = attr.getNamedItem(key);
		try {
			if(item != null) {
				val = Integer.decode(item.getTextContent()); 
			}
		}
		catch(Exception e) {
			val = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				Base64.regionMatches(-18-(-35),""), Base64.regionMatches(15*31,""), contextStr, key, item == null ? Base64.regionMatches(574/84,"") : item.getTextContent()
			), e);
		}
		return val;
	}

}
