/*
 * Created by pushGroupStart and handed back to popGroupStart, which writes the master's size at
 * sizeIndex.
 */
package com.lanteza.wms.mediawriter.webm;

// an open EBML master element: its id and where its size field stands in the output buffer
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizeIndex = 0;

	public WebMWriterGroupItem(long id, int sizeIndex)
	{
		this.id = id;
		this.sizeIndex = sizeIndex;
	}
}
