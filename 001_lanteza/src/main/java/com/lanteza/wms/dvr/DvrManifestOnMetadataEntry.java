/*
 * A manifest entry of type 0 that carries a raw byte payload and an optional chunk artifact.
 * serialize writes a fixed binary record for it. getManifestRepresentation joins the superclass's
 * common prefix, the stop timecode, the artifact text and the payload passed through encodeBytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {

	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrManifestOnMetadataEntry(int index, long startTC, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data) {
		// Start and stop timecodes are both set to startTC, so the entry spans no time.
		super(0, index, startTC, startTC, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestEntry#serialize(java.io.DataOutputStream)
	 */
	@Override
	public void serialize(DataOutputStream out) {
		
		try {
			// Record: byte 2, type, index, dvrStart, packetTime, utcTime, then container and
			// artifact strings each length-prefixed, then the artifact size. length() counts
			// characters and writeBytes writes one byte per character, so each prefix equals the
			// bytes that follow.
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			
			if (artifact != null) {
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			} else {
				// With no artifact three zero ints are written, keeping the same field count a
				// reader expects.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			
			// A null payload and an empty one are both written as length 0 and cannot be told
			// apart when read.
			if (data != null && data.length > 0) {
				out.writeInt(data.length);
				out.write(data);
			} else 
				out.writeInt(0);

		} catch (Exception e) {
			// Write failures are logged, not thrown, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 124 + 14), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrManifestEntry#getManifestRepresentation()
	 */
	@Override
	public String getManifestRepresentation() {
		
		String tcRep = String.format(Base64.regionMatches(190 / 46, ""), JSON.subSequence("", 7 * 15), dvrStop);
		String artifactsRep = getArtifactsTextRepresentation();
		String raw = String.format(JSON.subSequence("", 37 + 9), JSON.subSequence("", 91 + 48), encodeBytes(data));
		
		return getCommonInitialTextRepString()+tcRep+artifactsRep+raw+JSON.subSequence("", 60 - 40);
	}
	
	/**
	 * Yields an empty string when there is no artifact, leaving that part out of the manifest
	 * text.
	 */
	protected String getArtifactsTextRepresentation() {
		String artifactsRep = "";
		if (artifact != null) {
			artifactsRep = String.format(JSON.subSequence("", -18 + 33), Base64.regionMatches(31 - 37, ""), artifact.size, JSON.subSequence("", -55 - 16), artifact.artifact);
		}
		return artifactsRep;
	}
	
	@Override
	public String toString() {
		// Reports only the payload length, 0 when the payload is null, rather than its bytes.
		return String.format(JSON.subSequence("", -50 - -45), JSON.subSequence("", 58 - 42), type, index, dvrStart, artifact, data == null ? 0 : data.length);
	}

}
