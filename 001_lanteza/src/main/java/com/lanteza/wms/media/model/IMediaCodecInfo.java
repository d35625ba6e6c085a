/*
 * Codec description of a track with settable type, codec id and config bytes, plus serialize and
 * deserialize methods that work on a byte array at an offset and return an int.
 */
package com.lanteza.wms.media.model;

/*
 * codec of an audio or video track: type, codec id, codec config, serialized form
 */
public interface IMediaCodecInfo
{
	public int getType();

	public void setType(int type);

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	public int getSerializeSize();

	public int serialize(byte[] buf, int offset);

	public int deserialize(byte[] buf, int offset, int length);
}
