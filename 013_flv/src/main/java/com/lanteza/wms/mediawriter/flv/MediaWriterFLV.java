/*
 * Writes batches of a stream's audio, video and data packets into an FLV file through repeated
 * writePackets calls. A reset call starts a file: it either continues after the existing file's
 * last timecode or versions or deletes the old file, then writes a metadata header. Later calls
 * append to that file. In wait-for-key-frame mode, packets are interleaved and written one by one,
 * with timecodes rebased to the first written frame and frames before the first video key frame
 * dropped; otherwise FLVUtils.writePackets does the writing. A finish call patches the header
 * flags and duration and notifies the application.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter {
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes handed to FLVUtils; a reset sets all three to the starting timecode, and
	 * outside wait mode the largest becomes the duration on finish.
	 */
	protected long[] currentTCs = new long[3];

	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();

	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Set on a reset when waitForVideoKeyFrame is on; nothing here clears it, so later calls keep
	 * using the interleaved path.
	 */
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest timecode written in wait mode, used as the duration on finish.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode; on an append reset it is the file's last timecode,
	 * otherwise 0.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Held until the first audio packet written after waiting ends; the video config below works
	 * the same way.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	protected boolean notifyWriteComplete = true;

	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Flags read from an existing file's header when appending, ORed into the new flags on finish
	 * so earlier media types stay marked.
	 */
	protected byte audioVideoFlags = 0x00;

	// absolute timecode of the first written frame, subtracted from later packets
	private long timecodeOffset = 0;

	public MediaWriterFLV() {

	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream) {
		parent = stream;
	}

	/**
	 * The lists are parallel, index i of each describing one packet, and the call consumes them:
	 * wait mode clears them all, and a metadata buffer used as the header is removed.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List timecodes, List lengths, List sources, List aux, boolean reset, boolean finish) {
		OutputStream fos = null;
		File streamFileForWrite = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();

		// Example: appending to a file whose last tag is at 5000 ms sets all three current
		// timecodes and waitForKeyStartTC to 5000, so new packets continue from there.
		if (reset) {
			long tc = 0;
			if (streamFileForWrite.exists()) {
				if (append) {
					tc = FLVUtils.getLastTC(streamFileForWrite);
					audioVideoFlags = FLVUtils.getHeaderFlags(streamFileForWrite);
				} else {
					if (versionFile)
						FileUtils.versionFile(streamFileForWrite);
					else {
						try {
							streamFileForWrite.delete();
						} catch (Exception e) {
						}
					}
				}
			} else {
				// With no file on disk there is nothing to append to, so the stream is opened in
				// create mode.
				append = false;
			}
			currentTCs[0] = tc;
			currentTCs[1] = tc;
			currentTCs[2] = tc;
			waitForKeyStartTC = tc;
			notifyWriteComplete = true;
		} else {
			// Calls without reset always append to what the earlier calls wrote.
			append = true;
		}

		if (reset) {
			if (waitForVideoKeyFrame) {
				// Audio is held back only when this batch has more than two video buffers;
				// otherwise audio may be written before the key frame.
				audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
				waitForKeyFrameMode = true;
			}
		}

		// These checks only log warnings; the open below still runs, and a failure lands in the
		// catch at the end.
		try {
			if (streamFileForWrite.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.regionMatches(27 * 17, "") + streamFileForWrite.getPath());
			else if (!streamFileForWrite.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.subSequence("", 13 * 37) + streamFileForWrite.getParentFile().getPath());
			else if (streamFileForWrite.exists() && !streamFileForWrite.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.subSequence("", 16 - -58) + streamFileForWrite.getPath());

			fos = new FileOutputStream(streamFileForWrite, append);
			if (reset) {
				boolean writeDefaultMetadata = false;
				String videoStr = null;
				int audioCodecId = -1;
				int videoCodecId = -1;
				// Only a new file gets a metadata header, because an appended file already has
				// one.
				if (!append) {
					writeDefaultMetadata = true;
					if (dataBuffers.size() > 0) {
						try {
							ByteBuffer buf = (ByteBuffer) dataBuffers.get(0);
							if (buf != null) {
								AMFDataList dataList = new AMFDataList(buf);
								if (dataList != null && dataList.size() >= 2) {
									String command = dataList.getString(0);
									if (command != null) {
										// If the first string matches this command it is dropped,
										// and the next string is tested as the command name.
										if (command.equalsIgnoreCase(Base64.regionMatches(57 * 7, ""))) {
											dataList.remove(0);
											command = dataList.getString(0);
										}
										if (command.equalsIgnoreCase(JSON.subSequence("", 43 * 53))) {
											AMFDataMixedArray metaData = (AMFDataMixedArray) dataList.get(1);
											if (metaData != null) {

												// Missing entries get defaults: a zero number, and
												// the current date formatted in the system default
												// time zone with the US locale.
												if (!metaData.containsKey(Base64.regionMatches(912 / 215, ""))) {
													metaData.put(Base64.regionMatches(533 / 124, ""), new AMFDataItem((double) 0.0));
												}
												if (!metaData.containsKey(JSON.subSequence("", 735 / 227))) {
													Date date = new Date();

													String dateStr = FastDateFormat.getInstance(JSON.subSequence("", 21 * 29), SystemUtils.defaultTimeZone, Locale.US).format(date);
													metaData.put(JSON.subSequence("", 943 / 232), new AMFDataItem(dateStr));
												}
												if (!metaData.containsKey(Base64.regionMatches(365 / 119, ""))) {
													if (audioCodecId >= 0) {
														metaData.put(Base64.regionMatches(744 / 223, ""), new AMFDataItem(audioCodecId));
													}
												}
												if (!metaData.containsKey(JSON.subSequence("", 43 * 57))) {
													if (videoCodecId >= 0) {
														metaData.put(Base64.regionMatches(893 / 158, ""), new AMFDataItem(videoCodecId));
													}
												}
												if (!metaData.containsKey(Base64.regionMatches(-52 - -1, ""))) {
													if (videoStr != null) {
														metaData.put(JSON.subSequence("", 107 - 41), new AMFDataItem(videoStr));
													}
												}
												// The application may add entries to extraMetadata
												// first; each entry then overwrites the same key
												// after AMFUtils.convertParams, and it is skipped if
												// the conversion returns null.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												if (extraMetadata != null) {
													Object[] params = new Object[1];
													Iterator<String> it = extraMetadata.keySet().iterator();
													while (it.hasNext()) {
														String key = it.next();
														params[0] = extraMetadata.get(key);
														AMFData[] newParams = AMFUtils.convertParams(params);
														if (newParams != null)
															metaData.put(key, newParams[0]);
													}
												}
												writeDefaultMetadata = false;
												byte[] byteData = dataList.serialize();
												int size = byteData.length;
												// The stream's own metadata becomes the file's first
												// tag, at timecode 0, after a short header.
												FLVUtils.writeShortHeader(fos);
												// 18 = script data tag
												FLVUtils.writeChunk(fos, ByteBuffer.wrap(byteData), size, (long) 0, (byte) 18);
												// The consumed metadata buffer is removed so it is
												// not written again as an ordinary data packet.
												dataBuffers.remove(0);
												sources.remove(0);
												if (aux != null)
													aux.remove(0);

											}
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}

					// Reached when the first data buffer held no usable metadata or parsing it
					// threw.
					if (writeDefaultMetadata) {
						FLVUtils.writeHeader(fos, 0.0, videoCodecId, audioCodecId, videoStr, extraMetadata);
					}

					// An empty audio tag is written at the start timecode, unless the first audio
					// buffer has timecode 0 and limit 0.
					boolean writeAudioTag = true;
					if (audioBuffers.size() != 0) {
						ByteBuffer buffer = (ByteBuffer) audioBuffers.get(0);
						long timecode = (Long) timecodes.get(0);
						if (timecode == 0) {
							if (buffer.limit() == 0)
								writeAudioTag = false;
						}
					}
					if (writeAudioTag) {
						hasAudio = true;
						// 8 = audio tag
						FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte) 8);
					}
				}
			}

			// Merges the three streams into one list of packets and then empties the caller's
			// lists, so no packet is handed over twice.
			if (waitForKeyFrameMode) {
				// interleave packets
				List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, timecodes, lengths, sources, aux, currentTCs);

				audioBuffers.clear();
				videoBuffers.clear();
				dataBuffers.clear();
				timecodes.clear();
				lengths.clear();
				sources.clear();
				if (aux != null)
					aux.clear();

				Iterator<AMFPacket> it = packets.iterator();
				while (it.hasNext()) {
					AMFPacket packet = it.next();

					// Timecodes are made relative to the first written frame and clamped at 0.
					// Example: a first frame at absolute 12000 sets the offset to 12000 and is
					// written at waitForKeyStartTC; a later one at 12040 is written at
					// waitForKeyStartTC + 40.
					long tc = packet.getAbsTimecode() - timecodeOffset;
					if (tc < 0)
						tc = 0;
					int newSize = packet.getSize();
					int newPacketType = packet.getType();
					int firstByte = 0;
					if (newSize > 0)
						firstByte = packet.getFirstByte();
					int secondByte;
					int audioCodecId;

					if (newPacketType == 8) {
						// While audio waits, every audio packet is dropped, and only the latest
						// AAC config is kept.
						if (audioWaitForVideoKeyFrame) {
							if (newSize > 1) {
								audioCodecId = FLVUtils.getAudioCodec(firstByte);
								secondByte = packet.getSecondByte();
								// cache AAC configuration packet if it's present
								if (audioCodecId == 10 && secondByte == 0x00) {
									audioCodecConfig = packet;
								}
							}
							continue;
						}
						if (!hitFirstRealFrame) {
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}
						// The cached config goes out just before the first audio frame at the same
						// timecode, so a decoder sees the config first.
						if (audioCodecConfig != null) {
							writePacket(fos, audioCodecConfig, tc + waitForKeyStartTC);
							audioCodecConfig = null;
						}
						writePacket(fos, packet, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
						hasAudio = true;
					} else if (newPacketType == 9) {
						// Two-byte video packets whose first byte has the 0x50 bits set and whose
						// second byte is 0 or 1 are skipped entirely.
						if (newSize >= 2) {
							secondByte = packet.getSecondByte();
							if (newSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
								continue;
						}
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Before the first key frame, non-key frames are dropped and only the
						// latest codec config is kept; the first key frame ends the wait for both
						// video and audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame) {
							if (!isKeyFrame) {
								if (newSize > 1) {
									FLVUtils.getVideoCodec(firstByte);
									secondByte = packet.getSecondByte();
									if (FLVUtils.isVideoCodecConfig(firstByte, secondByte)) {
										videoCodecConfig = packet;
									}
								}
								continue;
							}
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
						if (!hitFirstRealFrame) {
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null) {
							writePacket(fos, videoCodecConfig, tc + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(fos, packet, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
						hasVideo = true;
					} else if (newPacketType == 18 || newPacketType == 15) {
						if (!hitFirstRealFrame) {
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, tc + waitForKeyStartTC);
						if (newPacket != null)
							packet = newPacket;
						writePacket(fos, packet, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			} else {
				// Audio accumulates across calls, but video reflects only this batch.
				hasAudio |= (audioBuffers != null && !audioBuffers.isEmpty());
				hasVideo = (videoBuffers != null && !videoBuffers.isEmpty());

				// Adapts the buffer-based cue point rewrite to the callback FLVUtils.writePackets
				// calls for data packets.
				class TimecodeFixer implements IFLVWriterAdjustTimecode {
					public ByteBuffer adjustDataTimecode(ByteBuffer packetDataBuffer, int packetType, long packetTimecode) {
						return FLVUtils.updateOnCuePointTimecode(packetDataBuffer, packetType, packetTimecode);
					}
				}
				FLVUtils.writePackets(fos, audioBuffers, videoBuffers, dataBuffers, timecodes, lengths, sources, aux, currentTCs, new TimecodeFixer());
			}
			// The stream is closed only when no exception is thrown; on failure the error is
			// logged with the file path.
			fos.flush();
			fos.close();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(JSON.subSequence("", 706 / 148) + streamFileForWrite.getPath(), e);
		}

		// Header fields are patched in the closed file. Example: audio only gives flags 4, and
		// ORed with stored flags 1 the result is 5.
		if (finish) {
			byte flags = 0x00;
			// header flags: 4 = has audio, 1 = has video
			if (hasAudio)
				flags |= 4;
			if (hasVideo)
				flags |= 1;
			FLVUtils.writeHeaderFlags(streamFileForWrite, (byte) ((audioVideoFlags | flags)));
			if (waitForKeyFrameMode) {
				duration = waitForKeyDuration;
			} else {
				// Duration is the largest timecode in milliseconds: timecodes 4000, 5200 and 0
				// give 5200, written below as 5.2 seconds.
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}
			FLVUtils.writeDuration(streamFileForWrite, ((double) duration / 1000.0));
			// A reset sets the flag again, so the application is told at most once per reset.
			if (parent != null && notifyWriteComplete) {
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFileForWrite);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the whole buffer up to its limit as one tag, with the packet's own type as the tag
	 * type.
	 */
	private final void writePacket(OutputStream fos, AMFPacket packet, long tc) {
		ByteBuffer buffer = packet.getDataBuffer();
		FLVUtils.writeChunk(fos, buffer, buffer.limit(), tc, (byte) packet.getType());
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	/**
	 * Replaces the map that the next new-file reset merges into the metadata and passes to the
	 * application.
	 */
	public void setExtraMetadata(Map mdOverride) {
		this.extraMetadata = mdOverride;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	/**
	 * Values added here reach the file only when a reset starts a new file.
	 */
	public void putMetaData(String key, AMFData value) {
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration() {
		return duration;
	}

}
