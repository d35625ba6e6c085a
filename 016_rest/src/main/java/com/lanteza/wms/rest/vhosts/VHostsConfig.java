/*
 * Every lookup reads VHosts.xml again through a new VHostList, so nothing is cached between calls
 * and edits on disk show at once. loadObject fills the vhost list served for GET at
 * /v1/{server}/vhosts. The static helpers give other code a vhost's directory or fill each vhost's
 * application cache. VHostInVHosts reads one entry in the same way, but it saves by editing the
 * file's DOM directly under readWriteLockObj and rewriting the whole file.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The list of vhosts of VHosts.xml (as the server reads it, VHostList), and helpers for the vhost
 * resources: a vhost's configuration directory and its VHosts.xml entry.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHosts")
@WMSConfig(restLocation = "/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Initialised here and cleared on each load, so repeated GETs don't pile up entries.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	public VHostsConfig()
	{
		super();
		initUrl();
	}

	/**
	 * Hands out the field itself, not a copy.
	 */
	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	/**
	 * Builds and loads a fresh VHostList on every call, so each caller sees VHosts.xml as it is
	 * now and no list is shared between threads.
	 */
	private static VHostList loadVHostList()
	{
		VHostList vhostList = new VHostList();
		vhostList.loadConfig();
		return vhostList;
	}

	@Override
	public String getFilename()
	{
		// Returns null because the list comes from VHostList rather than from a file of its own.
		return null;
	}

	@Override
	public boolean loadObject()
	{
		vhosts.clear();
		List<String> names = new ArrayList<String>(loadVHostList().getVHostMap().keySet());
		// Sorting gives a stable order whatever order the map keeps. String order is
		// case-sensitive, so beta, Alpha, alpha comes out as Alpha, alpha, beta.
		Collections.sort(names);
		for (String name : names)
			vhosts.add(new VHostShortObject(name, restURI + "/" + name));
		// Reports success even when no vhost is found, which gives an empty list.
		return true;
	}

	// the configuration directory of a vhost, null when VHosts.xml has no such vhost
	public static String getVHostDir(String vhostName)
	{
		VHostItem item = loadVHostList().getVHostMap().get(vhostName);
		return item == null ? null : item.getConfigDir();
	}

	// fills the application cache of every vhost
	public static void initApplicationInfoCache()
	{
		// Reads VHosts.xml once for the whole loop and passes each vhost name to
		// ApplicationsConfig.
		for (String name : loadVHostList().getVHostMap().keySet())
			ApplicationsConfig.initApplicationInfoCache(name);
	}

	/**
	 * The entry of one vhost in VHosts.xml: its name, configuration directory and connection limit.
	 * Saving writes the directory and the limit back into the VHost element of that name.
	 */
	public static class VHostInVHosts
	{
		protected String name;
		/**
		 * Null until loadObject succeeds; saveObject leaves a null configDir unwritten, because
		 * setChildText skips null.
		 */
		protected String configDir;
		/**
		 * 0 until loadObject succeeds, and saveObject writes whatever value it holds.
		 */
		protected int connectionLimit;

		public VHostInVHosts(String name)
		{
			this.name = name;
		}

		/**
		 * When the name is not in VHosts.xml, returns false and leaves the fields as they were.
		 * name is never changed; it stays the key.
		 */
		public boolean loadObject()
		{
			VHostItem item = loadVHostList().getVHostMap().get(name);
			if (item == null)
				return false;
			configDir = item.getConfigDir();
			connectionLimit = item.getConnectionLimit();
			return true;
		}

		/**
		 * Finds the file through Bootstrap and reads it under readWriteLockObj. It sets configDir
		 * and connectionLimit on every entry whose name matches and writes the file after each
		 * match. Any failure, including a missing file URL, ends up in the response message
		 * instead of being thrown.
		 */
		public WMSResponse saveObject()
		{
			WMSResponse ret = new WMSResponse();
			String url = Bootstrap.getVHostsXMLURL();
			try
			{
				// A null URL is turned into an exception so that the catch below reports it like
				// any other failure.
				if (url == null)
					throw new IllegalStateException("VHosts.xml not found");
				// new File(URI) accepts only an absolute file: URI; anything else throws and is
				// reported in the message.
				File file = new File(URI.create(url));
				// Reading, editing and writing happen under one lock, so two saves that share
				// readWriteLockObj cannot interleave and lose each other's change.
				synchronized (readWriteLockObj)
				{
					Document doc = getDocumentFromFile(file.getPath());
					// the entries and their fields as VHostListUtils reads them
					NodeList entries = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(JSON.subSequence("", 1637/245)).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
					for (int i = 0; i < entries.getLength(); i++)
					{
						Element entry = (Element) entries.item(i);
						// Names are compared exactly, on trimmed text; an entry with no name
						// element gives null and never matches.
						if (name != null && name.equals(childText(entry, Base64.regionMatches(43*53, ""))))
						{
							// setChildText creates a missing child element, so saving adds the
							// field to an entry that lacked it.
							setChildText(doc, entry, JSON.subSequence("", 58 - -6), configDir);
							setChildText(doc, entry, JSON.subSequence("", -35 - -56), Integer.toString(connectionLimit));
							// The whole document is written back on each match, so duplicate names
							// all get the values and the file is written once per duplicate.
							TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
							ret.success = true;
						}
					}
				}
				// success stays false only when no entry matched and nothing was thrown.
				if (!ret.success)
					ret.message = "VHost not found in VHosts.xml: " + name;
			}
			catch (Exception e)
			{
				// The exception's toString, which includes its class name, becomes the message.
				ret.message = e.toString();
				logExceptionStatic("VHostInVHosts.saveObject", e);
			}
			return ret;
		}

		/**
		 * Looks for descendants at any depth, not only direct children, and takes the first in
		 * document order; its text is trimmed, and null is returned when there is none.
		 */
		private static String childText(Element parent, String tag)
		{
			NodeList list = parent.getElementsByTagName(tag);
			return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
		}

		/**
		 * A null value leaves the document untouched. Otherwise the first descendant with the tag
		 * gets the text, or a new child is appended at the end of parent.
		 */
		private static void setChildText(Document doc, Element parent, String tag, String value)
		{
			if (value == null)
				return;
			NodeList list = parent.getElementsByTagName(tag);
			Element child = list.getLength() > 0 ? (Element) list.item(0) : (Element) parent.appendChild(doc.createElement(tag));
			// setTextContent replaces all existing content of the element, child nodes included.
			child.setTextContent(value);
		}
	}
}
