/*
 * VHostsConfig.loadObject builds one entry per vhost, with restURI, a slash and the name as href.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

/**
 * An entry of the vhost list: the vhost name and the URI of its resource.
 */
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
	}

	public VHostShortObject(String name, String href)
	{
		super(name, href);
	}
}
