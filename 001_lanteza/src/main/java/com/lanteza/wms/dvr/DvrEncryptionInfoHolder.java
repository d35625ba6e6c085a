/*
 * Holds a list of encryption records for one manifest entry and converts it to and from a binary
 * form: a version byte, an entry count, then each record as a length-prefixed blob. Records are
 * rebuilt through DvrEncryptionInfoFactory when reading, and a Base64 string can be decoded first.
 * DvrManifestChunkEntry embeds this binary form in its own layout, and DvrManifestEntryFactory
 * reads it back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {

	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	/**
	 * Starts as an empty list. setEncrypts replaces it with a fresh copy, while the add methods
	 * and deserialize append to whatever is already held.
	 */
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public int size() {
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty() {
		return CollectionUtils.isEmpty(encryptionInfos);
	}

	/**
	 * Scans the list in order and returns the first entry whose encryption type equals type, or
	 * null if none matches. Later entries of the same type are never returned.
	 */
	public IDvrEncryptionInfo getEncryption(int type) {
		if (encryptionInfos != null && size() > 0) {
			for (IDvrEncryptionInfo info : encryptionInfos) {
				if (info.getEncryptionType() == type)
					return info;
			}
		}
		return null;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encryptions) {
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encryptions);
	}

	public void addEncryption(IDvrEncryptionInfo encryption) {
		encryptionInfos.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions) {
		encryptionInfos.addAll(encryptions);
	}

	/**
	 * Returns the live list, so changes the caller makes alter what this holder serializes.
	 */
	public List<IDvrEncryptionInfo> getEncrypts() {
		return encryptionInfos;
	}

	/**
	 * Counts 1 version byte and 4 count bytes, then a 4-byte length prefix plus each entry's own
	 * size. Two entries of 10 and 20 bytes give 5 + 14 + 24 = 43, and an empty list gives 0.
	 */
	public int getSerializeSize() {
		int serializeSize = 0;

		int holderSize = CollectionUtils.size(encryptionInfos);
		if (holderSize > 0) {
			serializeSize = 5;
			for (IDvrEncryptionInfo encryptionInfo : encryptionInfos) {
				serializeSize += 4 + encryptionInfo.getSerializeSize();
			}
		}
		return serializeSize;

	}

	/**
	 * Writes a version byte of 1, the entry count, then each entry as a length-prefixed blob. An
	 * entry whose serialize returns null is written as length 0, so the count still matches. Write
	 * errors are logged, not thrown.
	 */
	public void serialize(DataOutputStream out) {
		try {
			out.writeByte(1);// VERSION

			// save encryptions
			int holderSize = CollectionUtils.size(encryptionInfos);
			out.writeInt(holderSize);
			if (holderSize > 0) {
				for (IDvrEncryptionInfo encryptionInfo : encryptionInfos) {
					byte[] serializeBytes = encryptionInfo.serialize();
					if (serializeBytes != null) {
						out.writeInt(serializeBytes.length);
						out.write(serializeBytes);
					} else {
						out.writeInt(0);
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-45 - 36, ""), e);
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	/**
	 * Returns without any change for an empty string or an empty decoded array. Decode failures
	 * are logged.
	 */
	public void deserializeBase64(String base64Entry) {
		try {
			if (StringUtils.isEmpty(base64Entry))
				return;
			byte[] deserializeByte = Base64.decode(base64Entry);
			if (ArrayUtils.isEmpty(deserializeByte)) {
				return;
			}
			deserialize(deserializeByte);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 39 * 27), e);
		}
	}

	public void deserialize(byte[] byteValues) {
		deserialize(ByteBuffer.wrap(byteValues));
	}

	/**
	 * Reads the layout that serialize writes and appends each decoded entry without clearing
	 * existing ones. Zero-length blobs are skipped, so an entry written as length 0 is dropped. On
	 * a read error, entries decoded before it stay added, and the buffer's capacity and position
	 * are logged.
	 */
	public void deserialize(ByteBuffer byteBuffer) {
		try {
			byteBuffer.get(); // version
			// read encryptions
			int holderSize = byteBuffer.getInt();
			if (holderSize > 0) {
				for (int i = 0; i < holderSize; i++) {
					int encryptionSize = byteBuffer.getInt();
					if (encryptionSize > 0) {
						byte[] encryptionSerialized = new byte[encryptionSize];
						byteBuffer.get(encryptionSerialized, 0, encryptionSize);
						IDvrEncryptionInfo createDvrEncryptionFromSerialize = DvrEncryptionInfoFactory.deserialize(encryptionSerialized);
						addEncryption(createDvrEncryptionFromSerialize);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(376 / 103, "") + byteBuffer.capacity() + "" + byteBuffer.position()
					+ Base64.regionMatches(523 / 132, ""), e);
		}
	}

	@Override
	public String toString() {
		return String.format(JSON.subSequence("", 73 - 12), Base64.regionMatches(57 * 55, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}

}
