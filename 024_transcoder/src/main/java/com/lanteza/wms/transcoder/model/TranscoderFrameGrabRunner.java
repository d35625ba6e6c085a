/*
 * Delivers one captured native video frame to the grab holder's result callback, wrapped as a
 * Runnable so the delivery can run on another thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder=null;
	private TranscoderNativeVideoFrame nativeFrame=null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder,TranscoderNativeVideoFrame nativeFrame)
	{
		this.grabHolder=grabHolder;
		this.nativeFrame=nativeFrame;
	}
	
	public void run()
	{
		// Skipped when the frame or the callback is null, though the holder itself must be
		// non-null; exceptions from the callback are logged, not rethrown.
		if (this.nativeFrame != null && this.grabHolder.grabResult != null)
		{
			try
			{
				this.grabHolder.grabResult.onGrabFrame(nativeFrame);
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.regionMatches(17-16,""), e);
			}
		}
	}
}
