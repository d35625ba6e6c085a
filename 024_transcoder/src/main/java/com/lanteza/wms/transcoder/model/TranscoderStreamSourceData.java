package com.lanteza.wms.transcoder.model;

/**
 * The data part of the transcoder source; data is always passed through.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
