package com.lanteza.wms.media.model;

public class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
}
