/*
 * Manifest entry recording the audio and video codec settings in effect from a point in the DVR
 * timeline. It always has type 999 and no separate stop time. serialize writes the layout that
 * DvrManifestEntryFactory reads for type 999, with video before audio.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {

	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrSta, long packetTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		// Stop is set equal to start, so getDuration returns 0.
		super(999, index, dvrSta, dvrSta, packetTime, utcStartTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream out) {
		try {
			out.writeByte(SERIALIZE_CURRENT_VERSION); // version

			out.writeInt(type);
			out.writeInt(index);
			// No stop time is written. The factory's type 999 branch reads packetTime right after
			// the start.
			out.writeLong(dvrStart);

			out.writeLong(packetTime);
			out.writeLong(utcTime);

			// write video codec
			if (videoCodec == null) {
				out.writeInt(0);
			} else {
				// The codec fills a buffer sized by its own getSerializeSize. A null codec is
				// written as length 0 and reads back as null.
				int size = videoCodec.getSerializeSize();
				byte[] buf = new byte[size];
				videoCodec.serialize(buf, 0);
				out.writeInt(size);
				out.write(buf);
			}

			// write audio codec
			if (audioCodec == null) {
				out.writeInt(0);
			} else {
				int size = audioCodec.getSerializeSize();
				byte[] buf = new byte[size];
				audioCodec.serialize(buf, 0);
				out.writeInt(size);
				out.write(buf);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 48 + 57), e);
		}
	}

	@Override
	public String getManifestRepresentation() {
		// Audio is encoded before video here, the reverse of the binary order. A null codec
		// becomes an empty string through encodeBytes.
		String manifestRepresentation = String.format(Base64.regionMatches(41 * 49, ""), Base64.regionMatches(39 * 57, ""),
				encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.regionMatches(323 / 97, ""), encodeBytes(videoCodec == null ? null : videoCodec
						.serialize()));
		return getCommonInitialTextRepString() + manifestRepresentation + Base64.regionMatches(6 - 43, "");
	}

	@Override
	public String toString() {
		return String.format(JSON.subSequence("", 110 + 108), Base64.regionMatches(115 + 57, ""), type, index, dvrStart, dvrStop,
				videoCodec, audioCodec);
	}
}
