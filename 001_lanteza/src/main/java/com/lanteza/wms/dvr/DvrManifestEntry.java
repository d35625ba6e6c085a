/*
 * Abstract base for DVR manifest entries, holding the type code, the index and the DVR start,
 * stop, packet and UTC times shared by every entry kind. Subclasses supply the binary layout
 * through serialize(DataOutputStream) and a text form through getManifestRepresentation, usually
 * starting with getCommonInitialTextRepString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry {

	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";

	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Written as the first byte of chunk and codec entries. DvrManifestEntryFactory reads
	 * packetTime and utcTime only when this byte is greater than 1.
	 */
	protected final static byte SERIALIZE_CURRENT_VERSION = 2;

	/**
	 * Type code that selects the branch in DvrManifestEntryFactory: 0, 8, 9, 18, 998 or 999.
	 */
	protected int type;

	/**
	 * -1 until the constructor sets it.
	 */
	protected int index = -1;
	protected long dvrStart = 0;
	protected long dvrStop = 0;
	protected long packetTime = 0;
	protected long utcTime = 0;

	public DvrManifestEntry(int type, int index, long dvrSta, long dvrStop, long packetTime, long utcStartTime) {
		this.type = type;
		this.index = index;
		this.dvrStart = dvrSta;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcStartTime;
	}

	public long getStartTimecode() {
		return dvrStart;
	}

	public long getStopTimecode() {
		return dvrStop;
	}

	public long getPacketStartTime() {
		return packetTime;
	}

	public long getUtcStartTime() {
		return utcTime;
	}

	/**
	 * Stop minus start; for example, start 1000 and stop 5000 give 4000. Codec entries set both to
	 * the same value, so they give 0.
	 */
	public long getDuration() {
		return dvrStop - dvrStart;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public abstract void serialize(DataOutputStream out);

	/**
	 * Collects whatever the subclass writes into a new byte array.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	/**
	 * Shared text prefix with the index, type, dvrStart, packetTime and utcTime. The stop time is
	 * left to subclasses.
	 */
	protected String getCommonInitialTextRepString() {
		return String.format(Base64.regionMatches(-66 - -18, ""), Base64.regionMatches(12 + 122, "oillr"), index, Base64.regionMatches(23 * 49, "319/"), type,
				JSON.subSequence("", 21 * 51), dvrStart, Base64.regionMatches(407 / 81, ""), packetTime, JSON.subSequence("", 47 * 35), utcTime);
	}

	protected String encodeBytes(byte[] bytes)
	{
		// Returns an empty string for null or zero-length input instead of encoding it.
		return (bytes == null || bytes.length == 0) ? "" : Base64.encodeBytes(bytes);
	}
}
