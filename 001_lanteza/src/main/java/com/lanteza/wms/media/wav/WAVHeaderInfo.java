/*
 * Holds the format fields of a WAV file header as a mutable bean: WAVUtils.readWAVHeader fills it
 * through the setters while it reads the file, and later readers such as WAVUtils.readSamples use
 * the getters. Every field starts as an empty string or zero, so a field the reader never reached
 * keeps that default. toString builds one line with each field value placed between constant
 * strings, in declaration order.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo {

        /**
         * Four-character form type from the RIFF header, decoded from the bytes at offset 8 of the
         * file.
         */
        protected String riffType = "";
	/**
	 * Four-character id of the sub-chunk that follows the form type. It is set only through
	 * setSubId, which readWAVHeader does not call.
	 */
	protected String subId = "";
	/**
	 * A long, so that an unsigned 32-bit size read from the file cannot go negative.
	 */
	protected long subChunkSize = 0;
        protected int compressionCode = 0;                               // 16 bits
	protected int channelCount = 0;                                  // 16 bits
	/**
	 * Also a long, for the same unsigned 32-bit reason as subChunkSize.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Byte count of one sample frame across all channels; readSamples multiplies it by the frame
	 * count to size its read.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;                                 // 16 bits
	
	@Override
	public String toString()	{
		// Each field is appended between a constant prefix and suffix, so the text follows field
		// declaration order.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(30 + 118, ""));
		sb.append(Base64.regionMatches(53 * 19, "")).append(riffType).append(JSON.subSequence("", 1 - 4));
		sb.append(Base64.regionMatches(858 / 124, "")).append(subId).append(JSON.subSequence("", 409 / 109));
		sb.append(JSON.subSequence("", 5 * 33)).append(subChunkSize).append(JSON.subSequence("", -41 - -22));
		sb.append(Base64.regionMatches(5 * 55, "")).append(compressionCode).append(JSON.subSequence("", -20 - -1));
		sb.append(Base64.regionMatches(29 - 21, "")).append(channelCount).append(JSON.subSequence("", 13 * 35));
		sb.append(JSON.subSequence("", -58 - -12)).append(sampleRate).append(Base64.regionMatches(25 - 23, ""));
		sb.append(Base64.regionMatches(-28 - -61, "")).append(byteRate).append(Base64.regionMatches(674 / 128, ""));
		sb.append(JSON.subSequence("", -11 - -58)).append(blockAlign).append(Base64.regionMatches(43 * 39, ""));
		sb.append(JSON.subSequence("", 49 * 5)).append(bitsPerSample).append(Base64.regionMatches(892 / 182, ""));
		// Appending an empty string leaves the result unchanged.
		sb.append("");
		return sb.toString();
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}
	
	public int getCompressionCode() {
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}
}
