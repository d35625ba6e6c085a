/*
 * Plain holder whose chunk is typed Object, so any packetizer's chunk fits; renditionIndex starts
 * at 0.
 */
package com.lanteza.wms.pushpublish.model;

// one packetizer chunk to send, with its rendition and its playlist entry
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
