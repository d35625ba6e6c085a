package com.lanteza.wms.drm.cenc;

public interface ICencEncryptor
{
}
