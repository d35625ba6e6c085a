/*
 * A manifest entry of type 0 start-stop-equal variant with type 998 that ties an entry index to a
 * chunk index and a TimeMapRecord. serialize writes byte 2, type, index, dvrStart, chunkIndex,
 * packetTime, utcTime, then the record's bytes with a length prefix. chunkIndex sits between
 * dvrStart and packetTime here, unlike the metadata entry's layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {

	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long startTC, long packetTime, long utcTime, TimeMapRecord record) {
		super(998, index, startTC, startTC, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = record;
	}
	
	public TimeMapRecord getTimeMapping() {
		return timeMapRecord;
	}
	
	public int getChunkIndex() {
		return chunkIndex;
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestEntry#getManifestRepresentation()
	 */
	@Override
	public String getManifestRepresentation() {
		// Reads dvrTime from the record, so this method needs a record to be set.
		String ret = String.format(JSON.subSequence("", 111 + 12), Base64.regionMatches(-32 + 46, ""), chunkIndex, JSON.subSequence("", 114 + 118), timeMapRecord.dvrTime);
		
		String name = "";
		// The name part is added only when the record's name is non-empty.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			name = String.format(JSON.subSequence("", 42 - -62), Base64.regionMatches(609 / 108, ""), timeMapRecord.name);
		
		return getCommonInitialTextRepString()+ret+name+Base64.regionMatches(59 * 27, "");
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestEntry#serialize(java.io.DataOutputStream)
	 */
	@Override
	public void serialize(DataOutputStream out) {
		try {
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeInt(chunkIndex);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			if (timeMapRecord != null) {
				// The record fills a buffer sized by its own getSerializeSize from offset 0; a
				// missing record is written as length 0.
				int size = timeMapRecord.getSerializeSize();
				byte[] data = new byte[size];
				timeMapRecord.serialize(data, 0);
				out.writeInt(data.length);
				out.write(data);
			} else {
				out.writeInt(0);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, as in the other entry types.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 558 / 118), e);
		}
	}
	
    @Override
    public String toString() {
        return String.format(JSON.subSequence("", 103 - 3), Base64.regionMatches(107 - 26, ""), type, index, dvrStart, chunkIndex, timeMapRecord);
    }


}
