/*
 * Serves and overwrites an XML file on disk through REST. GET maps the request path to a file,
 * parses it with external entities and external DTD loading turned off, and re-serializes the DOM.
 * It returns the result as XML, or wrapped as HTML for one exact query string. POST reads the
 * body, URL-decodes it, may strip a leading prefix, checks that it parses as XML, and then
 * replaces the same file. Both handlers use getXmlFilePath, which builds the path under
 * ConfigBase.wowzaBasePath and rejects any canonical result outside that base.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{
	/**
	 * A missing file gives a null representation with status 404, and parse or transform errors
	 * give 400 with the exception message. getXmlFilePath runs before the try block, so its
	 * IllegalArgumentException for an out-of-base path leaves this method instead of becoming a
	 * 400.
	 */
	@Get
	public Representation toXml() {
		Representation ret = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		String queryString = getRequest().getResourceRef().getQuery();

		String xmlFilePath = getXmlFilePath();
		try
		{
			// Keep external entities out of parsed documents
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature; that lands in the catch below as a 400.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Using factory get an instance of document builder
			DocumentBuilder db;
			Document dom = null;
			db = dbf.newDocumentBuilder();

			File file = new File(xmlFilePath);
			
			String xmlStr = "";
			
			// When the file is absent, ret stays null and the check below turns that into 404.
			if (file.exists())
			{
				dom = db.parse(xmlFilePath);
				// The identity Transformer writes the parsed DOM back to text, so only well-formed
				// files are served, and the response is the re-serialized tree rather than the raw
				// file bytes.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(dom);
				transformer.transform(source, result);
				xmlStr = result.getWriter().toString();

				// A request without a query, or with any other query, gets plain XML. Only this
				// one exact query value selects the HTML wrapping.
				if (queryString != null && queryString.equals(Severity.getChars(1014/199,"")))
				{				
					xmlStr = Severity.getChars(1614/253,"") + xmlStr.replace("", Utils.endsWith("",15*31)).replace("", Severity.getChars(53*57,"")) + Severity.getChars(475/68,"");
					
					ret = new StringRepresentation(xmlStr);
					ret.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					ret = new StringRepresentation(xmlStr);
					ret.setMediaType(MediaType.TEXT_XML);
				}
				
			}

			// ret is null here only when the file did not exist; exceptions skip this line and set
			// 400 instead.
			if (ret == null)
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch (Exception e)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return ret;
	}
	
	/**
	 * Always answers with an HTML message and leaves the status unchanged, even on failure. The
	 * outcome is appended to infoStr, and failures are also logged as warnings.
	 */
	@Post
	public Representation post(Representation entity)
	{
		String infoStr = Severity.getChars(37*39,"");
		
		Representation ret = null;

		try
		{
		    // The reader uses the platform default charset. readLine drops line terminators, so
		    // the stored text is the body's lines joined with no separators.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getStream()));
		    
		    String line = null;
		    String inputStr = "";
		     
		    while ((line = reader.readLine()) != null) 
		    	inputStr += line;
		    
		     // URLDecoder turns '+' into spaces and %xx escapes into characters; a malformed
		     // escape throws IllegalArgumentException, which the catch below reports.
		     inputStr = URLDecoder.decode(inputStr, Utils.endsWith("",1- -11));
		    
			if(inputStr.startsWith( Utils.endsWith("",92 + 28)))
			{
				// Exactly seven characters are cut off when the tested prefix matches, so this
				// count has to follow that prefix's length.
				inputStr = inputStr.substring(7);
			}
			
		     DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		     // Keep external entities out of parsed documents
		     dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		     dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		     dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		     DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		     Document doc = null;
			     
		     // The parsed document is not used further. Parsing only rejects bodies that are not
		     // well-formed XML, and it happens before the file is opened, so a bad body leaves the
		     // existing file untouched.
		     doc = dBuilder.parse(new InputSource(new StringReader(inputStr)));
		    
		     // Resolved inside the try, so an out-of-base path is reported in the response text
		     // rather than escaping the method.
		     String xmlFilePath = getXmlFilePath();
		     
		     // FileWriter truncates the file and writes the decoded string itself, not the DOM,
		     // using the platform default encoding.
		     BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFilePath));
		     writer.write(inputStr);
		     writer.close();
		     
				infoStr += Severity.getChars(35 - -8,"");
				infoStr += Utils.endsWith("",18 - -35) + getRequest().getResourceRef().getPath() + Utils.endsWith("",103 - 42);
		}
		catch(Exception e)
		{
			infoStr += Utils.endsWith("",-13 - 20)+e.getMessage();
			infoStr += Utils.endsWith("",81 + 120);
			
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn( Severity.getChars(18 - -2,""), e);
		}
		
		// Appended on both the success and the failure path.
		infoStr += Severity.getChars(-28 - -51,"");

		ret = new StringRepresentation(infoStr);
		ret.setMediaType(MediaType.TEXT_HTML);
		
		return ret;
	}

	/**
	 * Takes the request path from the first occurrence of a marker, replaces one segment with the
	 * base path, adds a suffix, and then checks containment. If the marker is absent, indexOf
	 * gives -1 and substring(-1) throws StringIndexOutOfBoundsException.
	 */
	private final String getXmlFilePath()
	{
		String path = getRequest().getResourceRef().getPath();
	    
	    int start = path.indexOf( Utils.endsWith("",-23 - 11));
	    String xmlFilePath = path.substring(start);
	    xmlFilePath = xmlFilePath.replace(Severity.getChars(53 - -51,""), ConfigBase.wowzaBasePath);

		xmlFilePath += Utils.endsWith("",1183/240);

		if (!isWithinBasePath(xmlFilePath))
			throw new IllegalArgumentException("Invalid path: " + path);
	    
		return xmlFilePath;
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links, then walks up the file's
	 * parents looking for the base. For example, with base /srv/conf, the file /srv/conf/../x.xml
	 * becomes /srv/x.xml; its parents /srv and / never equal the base, so the result is false. An
	 * IOException also yields false.
	 */
	private static boolean isWithinBasePath(String filePath)
	{
		try
		{
			File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
			for (File f = new File(filePath).getCanonicalFile(); f != null; f = f.getParentFile())
			{
				if (f.equals(base))
					return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}
	
}
