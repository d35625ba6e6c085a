/*
 * Result of decoding an H.263 picture header: frame type and source format.
 */
package com.lanteza.wms.media.h263;

/*
 * what an H.263 picture header tells: FLV frame type (1 key, 2 inter, 3 disposable) and source format
 */
public class H263Frame
{
	public int frameType = 2;
	public int sourceFormat = 0;
}
