/*
 * The create and add methods collect a message, and write then puts it on the output stream. Raw
 * bytes from addBytes go first. Next comes the AMF body, serialized in the object encoding of the
 * client or net connection, or else a payload set earlier. The stream's protocol chooses the
 * framing: protocol 4 sends the message whole behind a WOWZHeader, and any other protocol sends it
 * as RTMP chunks.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/*
 * One RTMP message sent to a client or over a net connection: an AMF command or data body (or a payload
 * serialized already) behind a full chunk header on its chunk stream, or raw bytes written as they are
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private Client client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * Chunk stream id used when no amfObj is set.
	 */
	private int retAMFNumber = 3;
	private int src = 0;
	private long timecode = 0;
	private int type = 20;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] payload = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		// The client must be a Client, as the cast requires.
		this.client = (Client)client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = (Client)client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.netConnection = netConnection;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		// A stream with a client answers on that client; otherwise it answers on its net
		// connection.
		if (stream.getClient() != null)
			this.client = (Client)stream.getClient();
		else
			this.netConnection = stream.getNetConnection();
		this.amfObj = amfObj;
	}

	public void createDefaultMessage(String name, double id)
	{
		// Name and transaction id, then a third value from AMFDataItem's no-argument constructor.
		createConnectMessage(name, id);
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int id)
	{
		createDefaultMessage(name, (double)id);
	}

	public void createConnectMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		// Type 20 is an AMF0 command; write turns it into 17 when the encoding is AMF3.
		type = 20;
	}

	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		type = 18;
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// duplicate keeps the caller's buffer position as it was while the remaining bytes are
		// copied.
		ByteBuffer data = buffer.duplicate();
		payload = new byte[data.remaining()];
		data.get(payload);
		type = 18;
	}

	// the message bytes hold the format byte of AMF3 shared object messages already
	public void createSOMessage(byte[] msgBytes, int objectEncoding)
	{
		payload = msgBytes;
		// An objectEncoding above 0 gives 16, the AMF3 form; otherwise 19.
		type = (objectEncoding > 0) ? 16 : 19;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		// A body must exist first, made by a create method or addBody.
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getObjectEncoding()
	{
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	// useTimecode false: the message does not set the time of its chunk stream, the next media header is absolute again
	public int write(OutputStream out, boolean useTimecode, int chunkSize)
	{
		int written = 0;
		try
		{
			// Protocol 4 marks a server to server stream that carries a WOWZSession.
			boolean wowz = IFasterByteArrayOutputStream.getProtocol(out) == 4;
			if (rawBytes != null && rawBytes.size() > 0)
			{
				// Over protocol 4, raw bytes are wrapped in protocol messages that the peer reads
				// past.
				if (wowz)
					written += IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, rawBytes.toByteArray(), 0, rawBytes.size());
				else
				{
					rawBytes.writeTo(out);
					written += rawBytes.size();
				}
			}

			int msgType = type;
			byte[] data = payload;
			// A body takes precedence over a payload.
			if (body != null)
			{
				int encoding = forceAMF0 ? 0 : getObjectEncoding();
				byte[] amf = body.serialize(encoding);
				// Only commands switch to type 17, which puts a 0 format byte before the AMF data,
				// so 50 serialized bytes become 51. Other types keep their type and bytes under
				// AMF3.
				if (encoding == 3 && msgType == 20)
				{
					msgType = 17;
					data = new byte[amf.length + 1];
					System.arraycopy(amf, 0, data, 1, amf.length);
				}
				else
					data = amf;
			}
			// Without a body or a payload, only the raw bytes go out.
			if (data == null)
				return written;

			int cid = amfObj != null ? amfObj.getId() : retAMFNumber;
			long tc = useTimecode ? timecode : 0;
			// Protocol 4 sends the whole message behind one header; otherwise it goes out in RTMP
			// chunks, and a chunk size of 0 or less falls back to 128.
			if (wowz)
				written += writeWOWZ(out, IFasterByteArrayOutputStream.getWOWZSession(out), cid, msgType, tc, data);
			else
				written += writeRTMP(out, cid, msgType, tc, data, chunkSize > 0 ? chunkSize : 128);
			if (amfObj != null && !useTimecode)
				amfObj.setNew(true);
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		return written;
	}

	private int writeWOWZ(OutputStream out, WOWZSession session, int cid, int msgType, long tc, byte[] data) throws IOException
	{
		WOWZHeader header = new WOWZHeader();
		header.cid = cid;
		header.timecode = tc;
		header.isTimecodeAbs = true;
		header.size = data.length;
		header.type = msgType;
		header.src = src;
		// Flags are set after all the fields, since they decide the header size; the timecode is
		// sent as absolute.
		header.updateFlags();
		int written = session.sendStart(out);
		written += session.writeHeader(out, header);
		out.write(data);
		written += data.length;
		written += session.sendStop(out);
		return written;
	}

	private static byte[] basicHeader(int fmt, int cid)
	{
		// cid 3 with fmt 0 gives 0x03, cid 100 gives 0x00 and 36, and cid 400 gives 0x01, 0x50,
		// 0x01, which is the id less 64 with its low byte first.
		if (cid < 64)
			return new byte[] { (byte)((fmt << 6) | cid) };
		if (cid < 320)
			return new byte[] { (byte)(fmt << 6), (byte)(cid - 64) };
		return new byte[] { (byte)((fmt << 6) | 1), (byte)((cid - 64) & 0xff), (byte)(((cid - 64) >> 8) & 0xff) };
	}

	private int writeRTMP(OutputStream out, int cid, int msgType, long tc, byte[] data, int chunkSize) throws IOException
	{
		// Timecodes at or above 0xFFFFFF put 0xFFFFFF in the 3-byte field and the full value in 4
		// extra bytes, which are repeated after each continuation header.
		boolean extended = (tc & 0xFFFFFFFFL) >= 0xFFFFFF;
		byte[] extTimecode = new byte[] { (byte)(tc >> 24), (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc };
		int tc24 = extended ? 0xFFFFFF : (int)tc;

		byte[] basic = basicHeader(0, cid);
		out.write(basic);
		byte[] header = new byte[11];
		header[0] = (byte)(tc24 >> 16);
		header[1] = (byte)(tc24 >> 8);
		header[2] = (byte)tc24;
		// The message length takes 3 bytes, high byte first, and src follows in 4 bytes, low byte
		// first.
		header[3] = (byte)(data.length >> 16);
		header[4] = (byte)(data.length >> 8);
		header[5] = (byte)data.length;
		header[6] = (byte)msgType;
		header[7] = (byte)src;
		header[8] = (byte)(src >> 8);
		header[9] = (byte)(src >> 16);
		header[10] = (byte)(src >> 24);
		out.write(header);
		int written = basic.length + header.length;
		if (extended)
		{
			out.write(extTimecode);
			written += 4;
		}

		byte[] contHeader = basicHeader(3, cid);
		int offset = 0;
		// 300 bytes at chunk size 128 on cid 3 go out as 128, 0xC3, 128, 0xC3, 44, so 12 + 300 + 2
		// = 314 is returned. An empty body writes the header alone.
		while (true)
		{
			int len = Math.min(chunkSize, data.length - offset);
			out.write(data, offset, len);
			written += len;
			offset += len;
			if (offset >= data.length)
				break;
			out.write(contHeader);
			written += contHeader.length;
			if (extended)
			{
				out.write(extTimecode);
				written += 4;
			}
		}
		return written;
	}
}
