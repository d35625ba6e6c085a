/*
 * Holds one named value of a shared object as AMF data, along with a slot version, a shared-object
 * version, and the last operation and client id recorded for it. The data can be replaced from raw
 * AMF bytes or from an AMFData. An empty AMFDataItem stands in for null or empty input on every
 * path except a failed byte deserialization. flush writes each field on its own text line, with
 * the data serialized and Base64-encoded. The static load rebuilds a slot from six child nodes of
 * an XML element.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;

	/**
	 * Both start at 0 and are not touched by init, so re-initialising a slot keeps the previous
	 * operation and client id.
	 */
	int lastOperation = 0;
	int lastClientId  = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * soVersion is always reset to 0 here whatever version is passed; the version argument only
	 * sets slotVersion. Null data becomes a fresh empty AMFDataItem.
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = version;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getData()
	 */
	public AMFData getData()
	{
		return data;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(byte[])
	 */
	public void setData(byte[] b)
	{
		setData(b, null);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(byte[], com.lanteza.wms.amf.AMFDataContextDeserialize)
	 */
	public void setData(byte[] b, AMFDataContextDeserialize context)
	{
		// A null array and a zero-length array are treated alike: both give an empty item without
		// touching the deserializer.
		if (b == null)
			data = new AMFDataItem();
		else if (b.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer inBuffer = ByteBuffer.wrap(b);

			// The old value is dropped before parsing, so if deserialization throws, data stays
			// null rather than keeping its previous content; flush has a separate branch for that
			// case.
			data = null;
			try
			{
				// Each call without a caller-supplied context gets a fresh deserialize context, so
				// no reference state is carried over between calls.
				if (context == null)
					context = AMFData.createContextDeserialize();

				data = AMFData.deserializeInnerObject(inBuffer, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 47 - 1), e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(com.lanteza.wms.amf.AMFData)
	 */
	public void setData(AMFData d)
	{
		// Unlike the byte overload, this one never leaves data null.
		if (d == null)
			data = new AMFDataItem();
		else
			this.data = d;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getName()
	 */
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setName(java.lang.String)
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getSlotVersion()
	 */
	public int getSlotVersion()
	{
		return slotVersion;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setSlotVersion(int)
	 */
	public void setSlotVersion(int version)
	{
		this.slotVersion = version;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#incSlotVersion()
	 */
	public void incSlotVersion()
	{
		// No bound check is made; incrementing from Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
		this.slotVersion++;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getSoVersion()
	 */
	public int getSoVersion()
	{
		return soVersion;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setSoVersion(int)
	 */
	public void setSoVersion(int version)
	{
		this.soVersion = version;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getLastOperation()
	 */
	public int getLastOperation()
	{
		return lastOperation;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setLastOperation(int)
	 */
	public void setLastOperation(int operation)
	{
		this.lastOperation = operation;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getLastClientId()
	 */
	public int getLastClientId()
	{
		return lastClientId;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setLastClientId(int)
	 */
	public void setLastClientId(int clientId)
	{
		this.lastClientId = clientId;
	}

	/**
	 * Each field goes to its own line, preceded by prefix. Any exception is caught and logged, so
	 * output can stop part way with some lines already written.
	 */
	public void flush(PrintWriter PW, String prefix)
	{
		try
		{
			PW.println(prefix + Base64.regionMatches(38 - -11, "") + name + JSON.subSequence("", 3 * 33));
			PW.println(prefix + Base64.regionMatches(-41 - 15, "") + slotVersion + JSON.subSequence("", -37 - 4));
			PW.println(prefix + JSON.subSequence("", 710 / 142) + soVersion + Base64.regionMatches(-63 - 29, ""));
			PW.println(prefix + Base64.regionMatches(80 + 75, "") + lastOperation + JSON.subSequence("", 51 * 57));
			PW.println(prefix + Base64.regionMatches(55 + 84, "") + lastClientId + JSON.subSequence("", 49 * 15));
			if (data == null)
				PW.println(prefix + Base64.regionMatches(1269 / 205, ""));
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// One byte with value 17 is written before the serialized data, so the Base64 text
				// encodes that byte followed by the AMF bytes.
				dos.write(17);
				data.serialize(dos, context);
				byte[] b = baos.toByteArray();

				// This fallback string is what gets printed if encoding throws; the failure is
				// logged and the data line is still written.
				String encoded = JSON.subSequence("", 362 / 116);
				try
				{
					if (b != null)
						encoded = Base64.encodeBytes(b);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.subSequence("", 54 - 5), e);
				}
				PW.println(prefix + JSON.subSequence("", 112 + 41) + encoded + Base64.regionMatches(897 / 239, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches(72 + 109, ""), e);
		}
	}

	/**
	 * Returns null if any of the six child nodes is missing. It also returns null if anything
	 * throws before construction, for example Integer.parseInt hitting a non-numeric value,
	 * because the outer catch leaves sharedObjectSlot unset.
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot sharedObjectSlot = null;
		try
		{
			Node slotNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(11 * 5, ""));
			// nodes
			Node slotVersionNode = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 111 + 56));
			Node soVersionNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(49 * 25, ""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(-37 - -64, ""));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(element, JSON.subSequence("", -34 - 49));
			Node objectNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches(56 + 80, ""));

			if (slotNode == null || slotVersionNode == null || soVersionNode == null || lastOperationNode == null || lastClientIdNode == null || objectNode == null)
				return null;

			// values
			String slot = XMLUtils.getNodeValue(slotNode);
			String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
			String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
			String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
			String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdNode);
			String objStr = XMLUtils.getNodeValue(objectNode);

			int slotVersion = Integer.parseInt(slotVersionStr);
			int soVersion = Integer.parseInt(soVersionStr);
			int lastOperation = Integer.parseInt(lastOperationStr);
			int lastClientId = Integer.parseInt(lastClientIdStr);

			AMFData data = null;
			// When the object text equals this fixed string, data stays null and the constructor
			// turns it into an empty AMFDataItem.
			if (!objStr.equals(JSON.subSequence("", -8 - 26)))
			{
				byte[] b = null;
				try
				{
					// A decode failure is logged and leaves b null, so data stays null and the
					// slot still gets an empty item instead of failing the load.
					b = Base64.decode(objStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches(31 * 55, ""), e);
				}

				if (b != null)
				{
					ByteBuffer inBuffer = null;
					if (b == null)
						data = new AMFDataItem();
					else if (b.length == 0)
						data = new AMFDataItem();
					else
					{
						inBuffer = ByteBuffer.wrap(b);

						try
						{
							// A deserialize failure is logged only; data remains null and becomes
							// an empty item in the constructor below.
							data = AMFData.deserializeInnerObject(inBuffer, AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 63 * 13), e);
						}
					}
				}

			}

			// The constructor's init sets both versions to 0, so the parsed counters must be
			// applied after construction or they would be lost.
			sharedObjectSlot = new SharedObjectSlot(slot, data);

			sharedObjectSlot.setSlotVersion(slotVersion);
			sharedObjectSlot.setSoVersion(soVersion);
			sharedObjectSlot.setLastOperation(lastOperation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.subSequence("", 12 - -4), e);
		}
		return sharedObjectSlot;
	}
}
