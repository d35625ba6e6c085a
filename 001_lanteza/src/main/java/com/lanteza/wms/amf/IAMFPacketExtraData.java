package com.lanteza.wms.amf;

/*
 * a value carried beside the bytes of an AMFPacket (kept by key in the packet's extra data map)
 */
public interface IAMFPacketExtraData
{
}
