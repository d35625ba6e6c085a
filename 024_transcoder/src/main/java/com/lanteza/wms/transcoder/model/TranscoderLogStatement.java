/*
 * Mutable record with public fields and no logic; a new one has level 0, no context and a null
 * text until filled.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line the native layer queued: level (1 debug .. 5 fatal), the context it came from
 * (type and index, type -1 for none) and its text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
