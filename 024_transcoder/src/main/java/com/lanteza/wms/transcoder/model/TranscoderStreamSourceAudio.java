package com.lanteza.wms.transcoder.model;

/**
 * The audio part of the transcoder source (the audio decoder's settings).
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
