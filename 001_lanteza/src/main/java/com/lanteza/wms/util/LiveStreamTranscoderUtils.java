/*
 * For each LiveStreamTranscoder element with both a Name and a BaseClass, puts an item into the
 * vhost's definition map under that name; a later element with the same name replaces an earlier
 * one. Returns true once the whole file is read, and false if parsing or any step throws, which is
 * logged only at debug level.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * LiveStreamTranscoders.xml: <Root><LiveStreamTranscoders><LiveStreamTranscoder> with Name, Description,
 * BaseClass, Properties; read into the transcoder definitions of the vhost
 */
public class LiveStreamTranscoderUtils
{
	public static boolean loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configURL);
			NodeList items = doc.getDocumentElement().getElementsByTagName("LiveStreamTranscoder");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element element = (Element)items.item(i);
				// childText takes the first descendant with the tag in document order, so if
				// nested elements also carry a Name, the element's own Name must come first.
				String name = PushPublishUtils.childText(element, "Name");
				String baseClass = PushPublishUtils.childText(element, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				LiveStreamTranscoderItem item = new LiveStreamTranscoderItem(name, baseClass);
				String description = PushPublishUtils.childText(element, "Description");
				if (description != null)
					item.setDescription(description);
				XMLUtils.loadConfigProperies(element, "Properties", item.getProperties());
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(name, item);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).debug("loadConfigFile: " + configURL, e);
		}
		return false;
	}
}
