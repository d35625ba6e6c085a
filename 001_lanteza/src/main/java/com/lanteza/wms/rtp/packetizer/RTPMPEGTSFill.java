package com.lanteza.wms.rtp.packetizer;

public class RTPMPEGTSFill
{
}
