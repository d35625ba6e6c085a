/*
 * Loads media caster definitions into the vhost in the same way as the transcoder loader, and
 * resolves alias files. An alias lookup maps a stream name to the file of that name under the
 * application's stream storage path. If that is a small regular file inside the folder, the lookup
 * returns the file's first meaningful line; in every other case the name comes back unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	/**
	 * Size limit in bytes; larger alias files are not read.
	 */
	public static final long MAXALIASFILELENGTH = 65536;

	/*
	 * MediaCasters.xml: <Root><MediaCasters><MediaCaster> with Name, Description, StreamType, BaseClass,
	 * Properties; read into the media caster definitions of the vhost
	 */
	public static boolean loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configURL);
			NodeList items = doc.getDocumentElement().getElementsByTagName("MediaCaster");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element element = (Element)items.item(i);
				String name = PushPublishUtils.childText(element, "Name");
				String baseClass = PushPublishUtils.childText(element, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				// StreamType is not required and is passed as null when absent.
				MediaCasterItem item = new MediaCasterItem(name, PushPublishUtils.childText(element, "StreamType"), baseClass);
				String description = PushPublishUtils.childText(element, "Description");
				if (description != null)
					item.setDescription(description);
				XMLUtils.loadConfigProperies(element, "Properties", item.getProperties());
				vhost.getMediaCasterList().getMediaCasterDefs().put(name, item);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug("loadConfigFile: " + configURL, e);
		}
		return false;
	}

	// an alias file in the content folder holds the name it stands for on its first line that is not a comment
	private static String readAliasFile(IApplicationInstance appInstance, String name)
	{
		if (name == null)
			return null;
		// The base path is made absolute so the prefix test below compares like with like.
		File base = new File(appInstance.getStreamStoragePath()).getAbsoluteFile();
		File file = new File(base, name);
		// normalize resolves dot segments, so a name such as ../x lands outside the base and is
		// returned unread.
		if (!file.isFile() || file.length() > MAXALIASFILELENGTH || !file.toPath().normalize().startsWith(base.toPath().normalize()))
			return name;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Lines are trimmed, and blank lines are skipped like comments; a file with no
				// such line yields the name itself.
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					return line;
			}
		}
		catch (Exception e)
		{
			// A read error is logged, and the name is returned unchanged.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("readAliasFile: " + file, e);
		}
		return name;
	}

	/**
	 * Stream and play names resolve the same way.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return readAliasFile(appInstance, streamName);
	}

	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return readAliasFile(appInstance, streamName);
	}
}
