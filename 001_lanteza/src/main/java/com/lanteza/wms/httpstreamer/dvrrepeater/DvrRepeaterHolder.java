/*
 * Carries one repeater message about a DVR stream store and converts it to and from a framed byte
 * buffer. Each holder has a type code, a timecode, a sequence and a versioned stream name, plus at
 * most one payload that fits its type: a manifest, entry list, entry ranges, store state, window
 * value or text. serialize writes the common fields and the payload into a body, encrypts the body
 * when a key is given, and puts a 4-byte header in front. deserialize reverses these steps.
 * addEntriesToRepeaterHolders splits long entry lists into several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * serialize writes type codes with writeByte and deserialize reads them with readByte, so
	 * every code must stay between 0 and 127 to survive the round trip.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize sets this field, and serialize writes it; no constructor or setter changes
	 * it, so a holder built here sends 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	/**
	 * Set for REPEATER_ADD_MANIFEST_ENTRIES. When addEntriesToRepeaterHolders builds the holder,
	 * this is a subList view of the caller's list.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	/**
	 * Sent only with REPEATER_ADD_MANIFEST_ENTRIES and passed to every per-entry encode and decode
	 * call; an empty string on the wire comes back as null.
	 */
	private String originRepeaterContext;
	
	public DvrRepeaterHolder()
	{
		
	}

	/**
	 * Each constructor sets the type, sequence and name and at most one payload field. serialize
	 * writes only the field that matches the type, so a mismatched pair sends an empty payload or
	 * none.
	 */
	public DvrRepeaterHolder(int type, long seq, String versionedStorageName)
	{
		this.repeaterType = type;
		this.sequence = seq;	
		this.versionedStreamName = versionedStorageName;
	}

	public DvrRepeaterHolder(int type, long seq, String versionedStorageName, IDvrManifest manifest)
	{
		this.repeaterType = type;
		this.sequence = seq;
		this.versionedStreamName = versionedStorageName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int type, long seq, String versionedStorageName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = type;
		this.sequence = seq;
		this.versionedStreamName = versionedStorageName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}
	
	public DvrRepeaterHolder(int type, long seq, String versionedStorageName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = type;
		this.sequence = seq;
		this.versionedStreamName = versionedStorageName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int type, long seq, String versionedStorageName, DvrStreamStoreState stateInfo)
	{
		this.repeaterType = type;
		this.sequence = seq;
		this.versionedStreamName = versionedStorageName;
		this.state = stateInfo;
	}
	
	public DvrRepeaterHolder(int type, long seq, String versionedStorageName, int dvrWindow)
	{
		this.repeaterType = type;
		this.sequence = seq;
		this.versionedStreamName = versionedStorageName;
		this.dvrWindow = dvrWindow;		
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads the flag byte at offset + 3, which is the fourth header byte, after the 2-byte length
	 * and the version byte, and reports its bit 0. Input shorter than 4 bytes gives false; an
	 * index error is logged and also gives false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int len)
	{
		boolean enc = false;
		
		try
		{
			if (len >= 4)
			{
				int offs = 3;
				int value = data[offset + offs];
				
				if ((value & 0x01) == 1)
					enc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(41 * 21, ""),e);
		}
		
		return enc;
	}
	
	/**
	 * Parses one frame built by serialize. With fewer than 4 bytes, or a declared length that
	 * doesn't fit, it returns an empty default holder; it returns null when any read or decode
	 * throws.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len, String key, String entryKey)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		// A non-empty key means the whole body was encrypted; the same test also decides how each
		// manifest entry is decoded below.
		boolean isEncrypted = !StringUtils.isEmpty(key);

		boolean isSniffing = false;

		try
		{
			if (len >= 4)
			{
				int offs = 0;
				// The header is a 2-byte body length, a version byte, a flags byte, then the body.
				// For len 20 the declared length may be at most 18 here.
				int payloadLen = BufferUtils.byteArrayToInt(data, offset + offs, 2);
				
				offs += 2;
				
				if (payloadLen > (len - offs))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(440 / 133, "") + payloadLen + "" + len);
				}
				else
				{
					// serialize writes version 2; only versions above 1 carry the origin context
					// after the entry list.
					int version = BufferUtils.byteArrayToInt(data, offset + offs, 1);
					offs++;
					int flags = data[offset + offs];
					offs++;
					
					// This is the bit that sniffForEncryption reports; here it only stops the
					// error log when parsing fails.
					if ((flags & 0x01) == 1)
						isSniffing = true;

					byte[] encData = new byte[payloadLen];
					
					System.arraycopy(data, offset + offs, encData, 0, payloadLen);
					// With an empty key the copied bytes are parsed as they are.
					byte[] d = decryptPayload(encData, key);
					
					ByteArrayInputStream bis = new ByteArrayInputStream(d);
					DataInputStream dis = new DataInputStream(bis);
					
					// The common fields are read in exactly the order serialize wrote them.
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.versionedStreamName = dis.readUTF();
					
					int buflen = 0;
						
					switch(holder.repeaterType)
					{
						case REPEATER_START:
							
							break;
							
						case REPEATER_END:
							
							break;
							
						case REPEATER_RESET:
							
							break;
							
						case REPEATER_INITIAL_MANIFEST:
							
							// A zero length leaves the manifest null, matching what serialize
							// writes for a null manifest.
							buflen = readLength(dis, 1);
							
							if (buflen > 0)
							{
								byte[] manifestData = new byte[buflen];
								dis.read(manifestData);
								
								holder.manifest = new DvrInternalManifest();
								holder.manifest.deserialize(manifestData);
							}
							
							break;
							
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							byte[][] manifestBuffers = null;
							
							// The count is checked against units of 4 because each slot carries at
							// least its own 4-byte length; with 40 bytes left, any count above 10
							// is rejected.
							buflen = readLength(dis, 4);
							
							if (buflen > 0)
							{
								manifestBuffers = new byte[buflen][];
								
								for (int index = 0; index < buflen; ++index)
								{
									// A zero length leaves the slot null, which is how serialize
									// sends a null entry.
									int v = readLength(dis, 1);
									
									if (v > 0)
									{
										manifestBuffers[index] = new byte[v];
										dis.read(manifestBuffers[index]);
									}
								}
							}
							
							// The context must be read before any entry is decoded, because
							// decryptEntry needs it; that is why the raw buffers are collected
							// first.
							if (version > 1)
							{
								holder.originRepeaterContext = dis.readUTF();
								
								// serialize writes an empty string for a null context, so it is
								// turned back into null.
								if (holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
									holder.originRepeaterContext = null;
							}
								
							if (buflen > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								
								for (int index = 0; index < buflen; ++index)
								{
									// With a payload key the entry bytes are parsed directly.
									// Without one, each buffer first goes through decryptEntry
									// with entryKey and the context, mirroring serialize.
									if (isEncrypted)
									{
										manifestEntries.add(DvrManifestEntryFactory.deserialize(manifestBuffers[index]));
									}
									else
									{
										manifestEntries.add(DvrManifestEntryFactory.deserialize(decryptEntry(manifestBuffers[index], entryKey, holder.originRepeaterContext)));
									}
								}
								
								holder.manifestEntries = manifestEntries;
							}
							
						}
							break;
							
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							
							// A zero length leaves entryRanges null.
							buflen = readLength(dis, 1);
							
							if (buflen > 0)
							{
								byte[] manifestRangeData = new byte[buflen];
								dis.read(manifestRangeData);
								
								holder.entryRanges = new DvrManifestEntryRangeGroup();
								holder.entryRanges.deserialize(manifestRangeData);
							}
							
							break;
							
						case REPEATER_STATE_INFO:
							
							buflen = readLength(dis, 1);
							
							if (buflen > 0)
							{
								byte[] stateInfoBuffer = new byte[buflen];
								dis.read(stateInfoBuffer);
								
								holder.state = DvrStreamStoreState.deserialize(stateInfoBuffer);
							}
							
							break;
							
						case REPEATER_INITIAL_MANIFEST_END:
							
							break;
							
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
						{
							holder.dvrWindow = dis.readInt();
						}
					
							break;
							
						case REPEATER_REMOVE_DVR_STORE:
							
							break;
							
						case REPEATER_MSG:
							
							holder.repeaterMessage = dis.readUTF();
							
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// The whole frame is dropped, so the caller gets null and never a half-filled holder.
			if (!isSniffing)
				WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 528 / 157), e);
			holder = null;
		}
		
		return holder;
	}

	/**
	 * Builds a text message holder with sequence 0 and the default stream name. serialize writes
	 * the text with writeUTF, so msg must not be null.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();

		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		
		return holder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long seq, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();

		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = seq;
		
		return holder;
	}
	
	/**
	 * Appends REPEATER_ADD_MANIFEST_ENTRIES holders to list, all with the same seq and context;
	 * 250 entries give three holders of 100, 100 and 50. Null or empty input adds nothing. Each
	 * holder keeps a subList view, so entries must not change in size until the holders are
	 * serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStorageName, long seq, List<DvrRepeaterHolder> list, List<DvrManifestEntry> entries, String originRepeaterContext)
	{
		if (entries == null || entries.isEmpty())
			return;

		// limit the number of manifest entries serialized into a single REPEATER_ADD_MANIFEST_ENTRIES message
		int maxMessageCount = 100;
		
		int count = entries.size();
		
		for(int i = 0; i < count; i += maxMessageCount)
		{
			int end = Math.min(i + maxMessageCount, count);
			
			list.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES,
											seq,
											versionedStorageName,
											entries.subList(i, end),
											originRepeaterContext));
		}
	}

	/**
	 * Fills serial.header with the 4-byte header followed by the optionally encrypted body,
	 * starting at offset 0. If any step throws, the error is logged and serial comes back with its
	 * header fields as constructed.
	 */
	public DvrRepeaterHolderSerialized serialize(String key, String entryKey, String originRepeaterContext)
	{
		DvrRepeaterHolderSerialized serial = new DvrRepeaterHolderSerialized();
		
		boolean isEncrypted = !StringUtils.isEmpty(key);

		serial.timecode = timecode;
		// Starts as the holder's own type; most cases in the switch below overwrite it.
		serial.type = repeaterType;
		
		try
		{
			// A flag of 1 marks a keyed body; sniffForEncryption reads this byte back.
			byte entFlag = (byte)(StringUtils.isEmpty(key) ? 0 : 1);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);

			switch(repeaterType)
			{
				case REPEATER_START:
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				case REPEATER_END:
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				case REPEATER_RESET:
					
					break;
					
				case REPEATER_INITIAL_MANIFEST:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					// A zero length lets deserialize leave the manifest null.
					if (manifest == null)
					{
						dos.writeInt(0);
						break;
					}
					
					byte[] buf = manifest.serialize(true);
					
					dos.writeInt(buf.length);
					dos.write(buf);

					break;
					
				case REPEATER_ADD_MANIFEST_ENTRIES:

					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						dos.writeInt(manifestEntries.size());
						
						for(DvrManifestEntry entry : manifestEntries)
						{
							// A null entry is sent as length 0, so the slot count still matches
							// the count written above.
							if (entry != null)
							{
								byte[] b = entry.serialize();
								
								// Mirrors deserialize: with a payload key the entry bytes go out
								// as they are; otherwise each one goes through encryptEntry with
								// entryKey and this holder's own context.
								if (isEncrypted)
								{
									dos.writeInt(b.length);
									dos.write(b);
								}
								else
								{
									byte[] db = encryptEntry(b, entryKey, this.originRepeaterContext);
									dos.writeInt(db.length);
									dos.write(db);
								}
							}
							else
							{
								dos.writeInt(0);
							}
						}
					}
					
					// Always written, as an empty string when null, because deserialize reads it
					// for every frame with a version above 1.
					dos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);

					break;
					
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					if (entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] b = entryRanges.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
						
					break;
					
				case REPEATER_STATE_INFO:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					// A null state writes nothing after the common fields.
					if (state != null)
					{
						byte[] b = state.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
					
					break;
					
				case REPEATER_INITIAL_MANIFEST_END:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					break;
				
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(dvrWindow);
					break;
					
				case REPEATER_REMOVE_DVR_STORE:

					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;

					break;
					
				case REPEATER_MSG:
					
					serial.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					
					// writeUTF throws on a null message or on one over 65535 encoded bytes; the
					// catch below logs that.
					dos.writeUTF(repeaterMessage);
					
					break;
			}			

			// Only the body is encrypted; the header written next stays readable for
			// sniffForEncryption and deserialize.
			byte[] encData = encryptPayload(baos, key);
			
			ByteArrayOutputStream tbaos = new ByteArrayOutputStream();
			DataOutputStream tdos = new DataOutputStream(tbaos);
			
			// The length field is 16 bits wide, so the body must stay below 65536 bytes.
			tdos.writeShort(encData.length);	// we don't include the version field in the length
			tdos.writeByte(2);					// version byte
			tdos.writeByte(entFlag);
			tdos.write(encData);

			byte[] headerData = tbaos.toByteArray();
			int headerLen = headerData.length;
			
			serial.header = headerData;
			serial.hoffset = 0;
			serial.hlen = headerLen;
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(91 + 17, ""), e);
		}
		
		return serial;
	}
	
	/**
	 * Reads a 4-byte count and throws IOException when it exceeds the bytes still available
	 * divided by unitSize, so a corrupt count fails before any large array is allocated. A
	 * negative count passes this check; the callers skip it through their > 0 tests.
	 */
	private static int readLength(DataInputStream dis, int unitSize) throws IOException
	{
		int value = dis.readInt();
		
		if (value > dis.available() / unitSize)
			throw new IOException("Length " + value + " exceeds remaining data " + dis.available());
		
		return value;
	}
	
	/**
	 * An empty key returns the stream's bytes unchanged; otherwise LiveRepeaterKey transforms them
	 * with the key.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String key)
	{
		byte[] b = null;
		
		
		if (!StringUtils.isEmpty(key))
		{
			b = LiveRepeaterKey.repeaterKeyToEncryptionKey(baos.toByteArray(), key);
		}
		else
		{
			b = baos.toByteArray();
		}
		
		return b;
	}
	
	/**
	 * Inverse of encryptPayload; an empty key returns data itself, not a copy.
	 */
	private static byte[] decryptPayload(byte[] data, String key)
	{
		byte[] b = null;
		
		if (!StringUtils.isEmpty(key))
		{
			b = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, key);
		}
		else
		{
			b = data;
		}
		
		return b;
	}
	
	/**
	 * Entry-level transform with the entry key and origin context; unlike the payload transforms,
	 * it has no empty-key bypass.
	 */
	private static byte[] decryptEntry(byte[] data,  String key, String originRepeaterContext)
	{
		return LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, key, originRepeaterContext);
	}
	
	private static byte[] encryptEntry(byte[] data,  String key, String originRepeaterContext)
	{
		return LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, key, originRepeaterContext);
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}
	
	/**
	 * Maps a type code to a label for logs; an unknown code keeps the initial default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String type = JSON.subSequence("", 94 + 90);
		
		switch(repeaterType)
		{
			case REPEATER_START:
				type = JSON.subSequence("", 29 - -10);
				break;
			case REPEATER_END:
				type = JSON.subSequence("", 55 - 49);
				break;
			case REPEATER_RESET:
				type = Base64.regionMatches(23 * 27, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				type = Base64.regionMatches(19 * 53, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				type = JSON.subSequence("", 11 * 9);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				type = Base64.regionMatches(194 / 53, "");
				break;
			case REPEATER_STATE_INFO:
				type = Base64.regionMatches(642 / 171, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				type = JSON.subSequence("", 33 * 25);
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				type = JSON.subSequence("", 58 - 39);
				break;
			case REPEATER_REMOVE_DVR_STORE:
				type = JSON.subSequence("", 39 * 49);
				break;
			case REPEATER_MSG:
				type = Base64.regionMatches(1 - -6, "");
				break;
		}
		
		return type;
	}
	
	/**
	 * The entry count shows 0 when no entry list is set.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(27 * 31, ""),
				sequence,
				timecode,
				repeaterTypeToString(repeaterType),
				repeaterMessage,
				versionedStreamName,
				manifestEntries == null ? 0 : manifestEntries.size(),
				dvrWindow,
				originRepeaterContext);
	}
}
