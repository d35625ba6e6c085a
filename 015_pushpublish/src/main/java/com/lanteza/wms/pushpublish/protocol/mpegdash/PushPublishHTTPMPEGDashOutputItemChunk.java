/*
 * type starts at PushPublishHTTPMPEGDashAkamai.VIDEO and isInitSegment at false, so an untouched
 * chunk counts as a video media segment.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

// a DASH segment to push: video or audio, init segment or media segment
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public int type = PushPublishHTTPMPEGDashAkamai.VIDEO;
	public boolean isInitSegment = false;
}
