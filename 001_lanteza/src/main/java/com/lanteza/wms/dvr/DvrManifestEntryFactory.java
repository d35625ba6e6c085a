/*
 * Rebuilds DVR manifest entries from their binary form by reading a version byte and a type code,
 * then a layout specific to that type. Type 0 yields an on-metadata entry, 998 a time map entry,
 * 8, 9 and 18 a chunk entry with optional encryptions, and 999 a codec entry. Any other type, a
 * type 0 record without metadata, or any read error gives null. Errors are logged rather than
 * thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {

	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] inBuf) {
		return deserialize(ByteBuffer.wrap(inBuf));
	}

	public static DvrManifestEntry deserialize(ByteBuffer byteBuffer) {
		try {
			long packetTime = 0;
			long utcTime = 0;
			String artifact = null;
			String container = null;

			// common fields
			int nfSize = 0;
			// Scratch buffer reused for each length-prefixed field.
			byte[] nv = null;

			// nf
			TimeMapRecord tmr = null;
			int chunkIndex = 0;

			// metadata
			byte[] metadata = null;

			int dmSize = 0;
			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;

			int index = -1;
			long dvrStart = -1;
			long dvrStop = -1;

			// For versions of 1 or lower, packetTime and utcTime (and chunkIndex for type 998) are
			// not read and stay 0.
			byte version = byteBuffer.get();

			int type = byteBuffer.getInt();
			switch (type) {
			// Type 0 has no stop time, unlike the chunk types.
			case 0:
				index = byteBuffer.getInt();
				dvrStart = byteBuffer.getLong();
				if (version > 1) {
					packetTime = byteBuffer.getLong();
					utcTime = byteBuffer.getLong();
				}

				nfSize = byteBuffer.getInt();
				if (nfSize > 0) {
					nv = new byte[nfSize];
					byteBuffer.get(nv, 0, nfSize);
					// Decoded with the platform default charset.
					container = new String(nv);
				}

				nfSize = byteBuffer.getInt();
				if (nfSize > 0) {
					nv = new byte[nfSize];
					byteBuffer.get(nv, 0, nfSize);
					artifact = new String(nv);
				}

				// The artifact size is consumed even when no artifact is built, so that the next
				// field lines up.
				int artifactSize = byteBuffer.getInt();
				
				DvrChunkArtifact currentDvrArtifact = null;
				if (container != null && artifact != null) {
					currentDvrArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
				}

				dmSize = byteBuffer.getInt();
				if (dmSize > 0) {
					metadata = new byte[dmSize];
					byteBuffer.get(metadata, 0, dmSize);
					// Only non-empty metadata returns an entry. With a length of 0 the switch
					// breaks and the method returns null.
					return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, currentDvrArtifact, metadata);
				}
				break;

			case 998:
				index = byteBuffer.getInt();
				dvrStart = byteBuffer.getLong();

				if (version > 1) {
					chunkIndex = byteBuffer.getInt();
					packetTime = byteBuffer.getLong();
					utcTime = byteBuffer.getLong();
				}

				nfSize = byteBuffer.getInt();
				if (nfSize > 0) {
					nv = new byte[nfSize];
					byteBuffer.get(nv, 0, nfSize);
					tmr = new TimeMapRecord();
					tmr.deserialize(nv, 0, nfSize);
				}
				// Returned even without a time map record, in which case tmr is null.
				return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, tmr);

			// For version 2, 41 bytes come before the container length: 1 for the version, 4 for
			// the type, 4 for the index and four 8-byte longs.
			case 8:
			case 9:
			case 18:
				index = byteBuffer.getInt();
				dvrStart = byteBuffer.getLong();
				dvrStop = byteBuffer.getLong();
				if (version > 1) {
					packetTime = byteBuffer.getLong();
					utcTime = byteBuffer.getLong();
				}

				nfSize = byteBuffer.getInt();
				if (nfSize > 0) {
					nv = new byte[nfSize];
					byteBuffer.get(nv, 0, nfSize);
					container = new String(nv);
				}

				nfSize = byteBuffer.getInt();
				if (nfSize > 0) {
					nv = new byte[nfSize];
					byteBuffer.get(nv, 0, nfSize);
					artifact = new String(nv);
				}

				artifactSize = byteBuffer.getInt();

				currentDvrArtifact = null;
				if (container != null && artifact != null) {
					currentDvrArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
				}

				DvrEncryptionInfoHolder encryptionInfoHolder = null;
				dmSize = byteBuffer.getInt();
				if (dmSize > 0) {
					metadata = new byte[dmSize];
					byteBuffer.get(metadata, 0, dmSize);
					encryptionInfoHolder = new DvrEncryptionInfoHolder();
					// The trailing blob is parsed as a DvrEncryptionInfoHolder.
					encryptionInfoHolder.deserialize(metadata);
				}

				return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, currentDvrArtifact, encryptionInfoHolder);

			case 999:
				index = byteBuffer.getInt();
				dvrStart = byteBuffer.getLong();

				if (version > 1) {
					packetTime = byteBuffer.getLong();
					utcTime = byteBuffer.getLong();
				}

				// Video comes before audio, matching DvrManifestCodecEntry.serialize. A length of
				// 0 leaves that codec null.
				dmSize = byteBuffer.getInt();
				if (dmSize > 0) {
					metadata = new byte[dmSize];
					byteBuffer.get(metadata, 0, dmSize);
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(metadata, 0, dmSize);
				}

				dmSize = byteBuffer.getInt();
				if (dmSize > 0) {
					metadata = new byte[dmSize];
					byteBuffer.get(metadata, 0, dmSize);
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(metadata, 0, dmSize);
				}

				return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
			}

		} catch (Exception e) {
			// Exceptions such as a buffer underflow on truncated input are logged here, and the
			// method falls through to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 79 + 57), e);
		}

		return null;
	}
}
