package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

public class LiveStreamPacketizerMPEGDash extends com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase
{
}
