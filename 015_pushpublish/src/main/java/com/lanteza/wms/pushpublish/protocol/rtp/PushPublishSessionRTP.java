/*
 * Only sets the inherited type to 2; all else comes from PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

// push publish session of an RTP destination (type 2)
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		this.type = 2;
	}
}
