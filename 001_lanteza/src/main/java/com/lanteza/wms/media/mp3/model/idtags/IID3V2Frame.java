/*
 * Contract for an ID3v2 frame: id string, flags, a map id string, total and body sizes, and
 * writing the whole frame or only its body to a buffer at an offset.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * one ID3v2 frame: id, flags, body
 */
public interface IID3V2Frame
{
	public String getIdStr();

	public void setIdStr(String idStr);

	public int getFlags();

	public void setFlags(int flags);

	public String getMapIdStr();

	public int getSize();

	public int getBodySize();

	public int serialize(byte[] buffer, int offset);

	public int serializeBody(byte[] buffer, int offset);

	public void deserializeBody(byte[] buffer, int start, int len);
}
