/*
 * Writes an MP4 atom that wraps an AMF packet's bytes: a fixed GUID, version byte 1, three flag
 * bytes, a 4-byte payload length, then the payload. getFragmentSize gives the buffer space a
 * caller reserves: 40 bytes plus the payload, e.g. 140 for a 100-byte payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter {

	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.subSequence("", 104 - 35));
	
	
	public static int getFragmentSize(AMFPacket metadataInfo)
	{
		int size = 8;
		size += 32;
		if (metadataInfo != null && metadataInfo.getData() != null)
			size += metadataInfo.getData().length;
		return size;
	}
	
	/**
	 * Writes from pos and returns the position after the last byte written; the buffer must
	 * already be large enough, as nothing here checks bounds. atomStart is taken after startAtom
	 * and passed to stopAtom.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] b, int pos, MP4FragmentWriterContext ctx, AMFPacket packet)
	{
		int position = pos;
		position = startAtom(b, position, ctx);
		int atomStart = position;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, b, position, METADATA_INFO_GUID_BYTES.length);
		position += METADATA_INFO_GUID_BYTES.length;

		b[position] = 1;
		position++;

		// flags
		BufferUtils.intToByteArray(0, b, position, 3);	
		position += 3;
		
		int size = 0;
		byte[] packetBytes = null;
		// A null packet or null packet data gives length 0 and no payload bytes.
		if (packet != null){
			packetBytes = packet.getData();
			if (packetBytes != null)
				size = packetBytes.length;
		}
		
		BufferUtils.intToByteArray(size, b, position, 4);	
		position += 4;
		if (size > 0 && packetBytes != null) {
			System.arraycopy(packetBytes, 0, b, position, size);
			position += size;
		}

		stopAtom(b, position, ctx, JSON.subSequence("", 1048 / 212), atomStart);

		return position;
	}
	
}
