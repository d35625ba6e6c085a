/*
 * Pairs a manifest entry type with an IndexRange of start and end indexes. It converts the pair to
 * and from a 13-byte binary form: a version byte of 1, then the type, start and end as ints. Range
 * queries delegate to the held IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {

	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	private int type = -1;
	/**
	 * Default range kept by the no-argument constructor, which also leaves the type at -1.
	 */
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange() {
	}

	DvrManifestEntryRange(int type) {
		this(type, -1, -1);
	}

	/**
	 * A stop below start is raised to start, so (type, 5, 3) stores a range of 5 to 5.
	 */
	public DvrManifestEntryRange(int type, int startIndex, int stopIndex) {
		this.type = type;
		if (stopIndex < startIndex)
			stopIndex = startIndex;
		this.range = new IndexRange(startIndex, stopIndex);
	}

	public int getType() {
		return type;
	}

	public IndexRange getRange() {
		return range;
	}
	
	/**
	 * Stored as given, without the start/stop check the constructor makes.
	 */
	public void setRange(IndexRange range) {
		this.range = range;	
	}

	public int getStartIndex() {
		return range.getStartIndex();
	}

	public int getEndIndex() {
		return range.getEndIndex();
	}

	public boolean isInRange(int chunkIndex) {
		return range.isInRange(chunkIndex);
	}

	private final void writeTo(DataOutputStream out) {
		try {
			out.writeByte(1);// VERSION
			out.writeInt(type);
			out.writeInt(range.getStartIndex());
			out.writeInt(range.getEndIndex());

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 16 + 20), e);
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	/**
	 * Overwrites the type and range with the decoded values. Unlike the constructor, it does not
	 * raise a stop index below start.
	 */
	public void deserialize(byte[] inBuf) {
		readFrom(ByteBuffer.wrap(inBuf));
	}

	private final void readFrom(ByteBuffer byteBuffer) {
		try {
			byteBuffer.get();// VERSION

			type = byteBuffer.getInt();
			int startIndex = byteBuffer.getInt();
			int stopIndex = byteBuffer.getInt();

			range = new IndexRange(startIndex, stopIndex);

		} catch (Exception e) {
			// If reading fails after the type was read, the new type stays paired with the old
			// range. The buffer's capacity and position are logged.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(33 * 15, "") + byteBuffer.capacity() + "" + byteBuffer.position()
					+ Base64.regionMatches(31 * 35, ""), e);
		}
	}
	
	public boolean isEmpty() {
		return range.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(Base64.regionMatches(19 * 53, ""), Base64.regionMatches(19 - 10, ""), type, range.getStartIndex(), range.getEndIndex());
	}

}
