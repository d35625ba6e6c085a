package com.lanteza.wms.rtp.packetizer;

public interface IRTPPacketizerRTCPSender
{
}
