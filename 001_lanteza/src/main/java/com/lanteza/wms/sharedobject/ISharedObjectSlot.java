/*
 * One slot of a shared object: its AMF value, set from AMFData or from serialized bytes with an
 * optional context, plus the object version, last operation and last client id recorded for it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] b);
	public void setData(byte[] b, AMFDataContextDeserialize context);
	public void setData(AMFData d);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int version);
	public int getLastOperation();
	public void setLastOperation(int operation);
	public int getLastClientId();
	public void setLastClientId(int clientId);
}
