/*
 * Holds one DVR chunk's start times, duration, bitrate, codec details, encryption details and
 * payload bytes, and converts it to and from a binary record. serialize writes a version byte,
 * five timing fields, then four length-prefixed sections (audio info, video info, encryption info,
 * data), and deserialize reads them back in the same order, so the two must change together. A
 * record with every section empty is 53 bytes: 1 + 8 + 4 + 8 + 8 + 8 for the header plus four
 * 4-byte zero lengths. deepCopy, equals and hashCode all work over the same set of fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a DVR chunk
 * <p>
 * A chunk holds its start times, duration, bitrate, audio and video codec information, encryption information and
 * byte data
 * </p>
 */
public class DvrChunk
{
	private final static Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * The data for this chunk
	 */
	private byte[] data = null;

	/**
	 * The time for this Chunk in a Dvr scope
	 */
	private long dvrStart = -1;

	/**
	 * The UTC start time
	 */
	private long utcStart = -1;

	/**
	 * The packet start timestamp
	 */
	private long packetStart = -1;

	/**
	 * The packet start timestamp on a 90 kHz scale
	 */
	private long packetStart90 = -1;

	/**
	 * The chunk duration
	 */
	private int duration = 0;

	/**
	 * The bitrate of the chunk
	 */
	private int bitrate = 0;

	/**
	 * Codec information for video and audio
	 */
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;

	/**
	 * Encryption information
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	/**
	 * @return The Dvr start time
	 */
	public long getDvrStart()
	{
		return this.dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return this.data;
	}

	public void setBytes(byte[] bytes)
	{
		this.data = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Serializes this data into a byte stream.
	 */

	public void serialize(DataOutputStream outputStream, boolean encrypted)
	{
		DataOutputStream finalStream = null;
		try
		{
			finalStream = outputStream;
			// The leading byte is the format version; deserialize reads it and then discards it.
			finalStream.writeByte(1);

			// Field order here must match the reads in deserialize exactly. Bitrate is not part of
			// the layout, so a deserialized chunk keeps whatever bitrate it already had.
			finalStream.writeLong(this.dvrStart);

			finalStream.writeInt(this.duration);

			finalStream.writeLong(this.utcStart);

			finalStream.writeLong(this.packetStart);

			finalStream.writeLong(this.packetStart90);

			byte[] mediaBytes = null;

			if (this.mediaInfoAudio != null)
			{
				mediaBytes = this.mediaInfoAudio.serialize();
			}
			// A zero length marks an absent section. Either a null codec object or a null result
			// from its serialize writes 0, and the reader then skips the section.
			if (mediaBytes != null)
			{
				finalStream.writeInt(mediaBytes.length);

				finalStream.write(mediaBytes);
			}
			else
			{
				finalStream.writeInt(0);
			}
			mediaBytes = null;

			if (this.mediaInfoVideo != null)
			{
				mediaBytes = this.mediaInfoVideo.serialize();
			}

			if (mediaBytes != null)
			{
				finalStream.writeInt(mediaBytes.length);

				finalStream.write(mediaBytes);
			}
			else
			{
				finalStream.writeInt(0);
			}
			mediaBytes = null;

			// The Encryption information
			byte[] encryptBytes = null;
			// Encryption details are written only when the caller asks for them and a holder
			// exists. An empty result is written as length 0, the same as no holder.
			if (encrypted && this.encryptionHolder != null)
			{
				encryptBytes = this.encryptionHolder.serialize();
			}

			if (encryptBytes != null && encryptBytes.length > 0)
			{
				finalStream.writeInt(encryptBytes.length);

				finalStream.write(encryptBytes);
			}
			else
			{
				finalStream.writeInt(0);
			}
			encryptBytes = null;

			// Always write data last
			byte[] data = null;
			// Payload bytes go last, so a reader can take the fixed sections first. For example,
			// with no codec or encryption info and 100 data bytes, the record is 53 + 100 = 153
			// bytes.
			if (this.data != null)
			{
				data = this.data;
				outputStream.writeInt(data.length);
				outputStream.write(data);
			}
			else
			{
				finalStream.writeInt(0);
			}

		}
		catch (Exception e)
		{
			// Write failures are logged and not rethrown, so the stream may hold a partial record.
			// Callers get no signal of the failure.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(55 * 19, ""), e);
		}
	}

	/**
	 * Serializes a DvrChunk into Binary data in a mirror image of the {@link #deserialize(ByteBuffer)} operation
	 *
	 * @return The produced bytes
	 **/
	public byte[] serialize(boolean encrypted)
	{
		ByteArrayOutputStream outputStream;
		outputStream = new ByteArrayOutputStream();
		this.serialize(new DataOutputStream(outputStream), encrypted);

		// Returns whatever reached the buffer, which may be a truncated record if the write failed
		// part way.
		return outputStream.toByteArray();
	}

	/**
	 * De-serialize a chunk object from a byte array.
	 *
	 * @param data
	 *            The serialized chunk bytes
	 */
	public void deserialize(byte[] data)
	{
		// Wraps the array without copying, so reading starts at index 0 and uses the whole array.
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		this.deserialize(byteBuffer);
	}

	/**
	 * De-serialize a chunk object from buffer.
	 *
	 * @param byteBuffer
	 *            The buffer holding the serialized chunk
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			byteBuffer.get(); // version byte

			this.dvrStart = byteBuffer.getLong();

			this.duration = byteBuffer.getInt();

			this.utcStart = byteBuffer.getLong();

			this.packetStart = byteBuffer.getLong();

			this.packetStart90 = byteBuffer.getLong();

			int audioSize = byteBuffer.getInt();

			byte[] mediaBytes = null;
			// A size of 0 or less leaves the existing audio info untouched rather than clearing
			// it. The same holds for the video, encryption and data sections below, so reuse a
			// fresh chunk to avoid stale values.
			if (audioSize > 0)
			{
				mediaBytes = new byte[audioSize];

				byteBuffer.get(mediaBytes, 0, audioSize);
				this.mediaInfoAudio = new MediaCodecInfoAudio();
				this.mediaInfoAudio.deserialize(mediaBytes, 0, mediaBytes.length);
			}
			mediaBytes = null;

			int videoSize = byteBuffer.getInt();

			if (videoSize > 0)
			{
				mediaBytes = new byte[videoSize];

				byteBuffer.get(mediaBytes, 0, videoSize);

				this.mediaInfoVideo = new MediaCodecInfoVideo();

				this.mediaInfoVideo.deserialize(mediaBytes, 0, mediaBytes.length);
			}
			mediaBytes = null;

			// Don't forget the encryption information
			int encryptSize = byteBuffer.getInt();
			// When this section is absent, the holder keeps its prior value, which for a new chunk
			// is the empty holder created at field initialisation.
			if (encryptSize > 0)
			{
				byte[] encryptBytes = new byte[encryptSize];
				byteBuffer.get(encryptBytes, 0, encryptSize);

				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(encryptBytes);
			}

			// Data last
			int dataSize = byteBuffer.getInt();
			if (dataSize > 0)
			{
				byte[] data = new byte[dataSize];
				byteBuffer.get(data, 0, dataSize);
				this.data = data;
			}
		}
		catch (Exception e)
		{
			// Read failures, such as a buffer shorter than a declared size, are logged along with
			// the buffer capacity and position, then swallowed. Fields already read stay assigned,
			// leaving the chunk partly filled.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 53 * 11) + byteBuffer.capacity() + "" + byteBuffer.position() + JSON.subSequence("", 23 - -32), e);
		}
	}
	public void deepCopy(DvrChunk source)
	{
		// A null source is a no-op and leaves this chunk unchanged.
		if (source == null)
		{
			return;
		}
		this.dvrStart = source.dvrStart;
		this.utcStart = source.utcStart;
		this.packetStart = source.packetStart;
		this.packetStart90 = source.packetStart90;
		this.duration = source.duration;
		this.bitrate = source.bitrate;

		// Codec info is copied into new objects so the two chunks share no mutable state. When the
		// source field is null, this chunk's current value is kept, not cleared.
		if (source.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(source.mediaInfoVideo);
		}

		if (source.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(source.mediaInfoAudio);
		}

		// A non-null source holder always replaces this chunk's holder with a new one, even when
		// the source holder has no entries.
		DvrEncryptionInfoHolder holder = source.getEncryptionHolder();
		if (holder != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();

			List encrypts = holder.getEncrypts();

			if (!CollectionUtils.isEmpty(encrypts))
			{
				for (IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>) encrypts)
				{
					IDvrEncryptionInfo eCopy;
					try
					{
						// Each entry is cloned individually. An entry that refuses cloning is left
						// out, so the copy can hold fewer entries than the source.
						eCopy = (IDvrEncryptionInfo) encrypt.clone();
						this.encryptionHolder.addEncryption(eCopy);
					}
					catch (CloneNotSupportedException e)
					{

					}
				}
			}
		}

		if (source.data != null)
		{
			this.data = new byte[source.data.length];
			// The payload is copied into a new array, so changes to one chunk's bytes do not
			// affect the other.
			System.arraycopy(source.data, 0, this.data, 0, this.data.length);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof DvrChunk))
		{
			return false;
		}

		DvrChunk otherChunk = (DvrChunk) other;

		// Compares every field, including bitrate, and compares payloads by content via
		// Arrays.equals. Two chunks with equal bytes in separate arrays are therefore equal.
		return this.dvrStart == otherChunk.dvrStart && this.duration == otherChunk.duration && this.packetStart == otherChunk.packetStart && this.packetStart90 == otherChunk.packetStart90 //
				&& this.utcStart == otherChunk.utcStart && this.bitrate == otherChunk.bitrate //
				&& (this.mediaInfoAudio == null ? otherChunk.mediaInfoAudio == null : this.mediaInfoAudio.equals(otherChunk.mediaInfoAudio)) //
				&& (this.mediaInfoVideo == null ? otherChunk.mediaInfoVideo == null : this.mediaInfoVideo.equals(otherChunk.mediaInfoVideo)) //
				&& (this.encryptionHolder == null ? otherChunk.encryptionHolder == null : this.encryptionHolder.equals(otherChunk.encryptionHolder)) //
				&& Arrays.equals(this.data, otherChunk.data);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, keeping equal chunks' hashes equal. The long fields are
		// cast to int, which keeps only their low 32 bits.
		int result = (int) this.dvrStart;
		result = 31 * result + this.duration;
		result = 31 * result + (int) this.packetStart;
		result = 31 * result + (int) this.packetStart90;
		result = 31 * result + (int) this.utcStart;
		result = 31 * result + this.bitrate;
		result = 31 * result + (this.mediaInfoAudio == null ? 0 : this.mediaInfoAudio.hashCode());
		result = 31 * result + (this.mediaInfoVideo == null ? 0 : this.mediaInfoVideo.hashCode());
		result = 31 * result + (this.encryptionHolder == null ? 0 : this.encryptionHolder.hashCode());
		result = 31 * result + Arrays.hashCode(this.data);
		return result;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(-64 - 36, ""),
								this.dvrStart, this.duration, this.packetStart, this.packetStart90, this.utcStart, this.bitrate, this.data == null ? 0 : this.data.length//
								, this.mediaInfoAudio, this.mediaInfoVideo, this.encryptionHolder.size());
	}
}
