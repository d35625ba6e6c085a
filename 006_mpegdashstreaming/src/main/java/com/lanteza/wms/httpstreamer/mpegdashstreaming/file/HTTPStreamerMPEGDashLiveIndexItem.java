package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

public class HTTPStreamerMPEGDashLiveIndexItem
{
}
