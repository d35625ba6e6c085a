/*
 * Only sets the inherited type to 1; everything else comes from PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

// push publish session of an RTMP destination (type 1)
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		this.type = 1;
	}
}
