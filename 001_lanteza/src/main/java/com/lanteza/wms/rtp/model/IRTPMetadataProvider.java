package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
}
