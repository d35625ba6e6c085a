/*
 * Holds either one media packet or a group of child holders, with the timing, codec, key-frame and
 * size data used for DVR. A single holder takes its packet at construction; unless it is codec
 * config, its adjusted size starts dataLen and the packet's timecode becomes duration. addHolder
 * turns the holder into a group. The first child supplies the packet, timecodes and metadata
 * packet, and later children extend duration from the first child's start to the latest child's
 * end. Encryption info for the packet is gathered in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes of -1 mean not set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only non-config children added through addHolder; the packet given to the constructor
	 * is not counted.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder() {
	}
		
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// Codec config packets add neither size nor duration.
		if (packet != null && !codecConfig) {
			dataLen += getAdjustedSize(packet);
			duration = (int)packet.getTimecode();
		}
		
	}

	/**
	 * Packet size, plus 5 when the packet type is 8 and FLVUtils reports audio codec 10.
	 */
	private final int getAdjustedSize(AMFPacket packet) {
		int ret = packet.getSize();
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			ret += 5;
		return ret;
	}

	public AMFPacket getPacket() {
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode) {
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode() {
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode) {
		this.packetTimecode90 = packetTimecode;
	}
	
	public long getPacketTimecode90() {
		return packetTimecode90;
	}
	
	
	public void setUtcTimecode(long utcTimecode) {
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode() {
		return utcTimecode;
	}

	/**
	 * dataLen keeps growing from whatever the constructor set, and only non-config children add to
	 * it.
	 */
	public void addHolder(DvrPacketHolder holder) {
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		if (!holder.isCodecConfig()) {
			packetCount++;
			dataLen += getAdjustedSize(holder.getPacket());
		}
		
		// The first child overwrites this holder's packet, timecodes and metadata packet, even
		// where the child's values are null or -1.
		if (holders.size() == 1) {
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		} else if (holders.size() > 1) {
			// Span from the first child's timecode to the new child's end, e.g. first at 1000, new
			// child at 1040 with duration 20 gives 60.
			duration = (int)((holder.packetTimecode - packetTimecode) + holder.duration);
		}
	}
	
	/**
	 * True once addHolder has run, since the child list is created on the first add.
	 */
	public boolean isGroup() {
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders() {
		return holders;
	}
	
	public int getPacketCount() {
		return packetCount;
	}
	
	public int getCodec() {
		return codec;
	}
	
	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey() {
		return key;		
	}
	
	public void setKey(boolean key) {
		this.key = key;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}


	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Descends through the last child of each nested group until it reaches a plain holder.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		
		return holder.getPacket();
	}
	
	/**
	 * Same descent as getLastPacket, but through the first child of each group.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) 
			return getFirstPacket(holder.getHolders().get(0));
		
		return holder.getPacket();
	}
	
	/**
	 * The holder is created at construction; this check only recreates it if the field is null.
	 */
	public void addEncryption(IDvrEncryptionInfo encInfo) {
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encInfoList) {
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encInfoList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}

	@Override
	public String toString() {
		// Key and codec-config flags add their text only when set.
		String keyStr = String.format(JSON.subSequence("", 113 - 75), 
				key ? JSON.subSequence("", 39 * 57) : "",
				codecConfig ? JSON.subSequence("", 223 / 50) : "");
		
		String t = "";
		if (type == 8)
			t = "";
		else if (type == 9)
			t = "";

		String s = String.format(Base64.regionMatches(-64 - 4, ""), t, packetTimecode, utcTimecode, duration, keyStr, codec,  packetCount, dataLen, encryptions.size(), packet);
		return s;
	}

}
