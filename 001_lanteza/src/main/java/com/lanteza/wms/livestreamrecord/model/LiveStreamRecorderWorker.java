package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecorderWorker
{
}
