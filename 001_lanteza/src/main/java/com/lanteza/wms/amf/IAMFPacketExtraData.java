package com.lanteza.wms.amf;

public interface IAMFPacketExtraData
{
}
