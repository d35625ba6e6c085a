package com.lanteza.wms.timedtext.vod.model;

public class TimedTextMediaReaderContext
{
}
