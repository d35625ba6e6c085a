/*
 * Static entry points for shared-object requests from a client, each with a variant that passes a
 * null deserialization context. Connect, setValue, send and delete first read the client's read
 * and write rights. Each method then looks up the named object in the application's secure or
 * non-secure collection. Writes and deletes require write access, connect creates a missing object
 * only for clients with write access, and disconnect checks no rights. When an object is missing
 * or access is denied, an error is written back to the client instead of throwing.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions {
	
	public static void connect(IClient client, String soMethod, boolean secure)
	{
		connect(client,soMethod,secure,null);
	}
	public static void connect(IClient client, String soMethod, boolean secure, AMFDataContextDeserialize dc)
	{
		boolean[] clientSoRights = SharedObject.getAccess(client, soMethod);	// [0]=read access, [1]=write access
		
		ISharedObjects appSharedObjects = client.getAppInstance().getSharedObjects(secure);
		// The secure flag selects which collection is searched, so the same name can refer to two
		// separate objects.
		ISharedObject so = appSharedObjects.get(soMethod);
		if (so == null)
		{
			// Only a client with write access may create the object; it is registered at once so
			// later requests find it.
			if (clientSoRights[1])
			{
				// read/write client, so create the shared object
				so = new SharedObject(soMethod,secure,appSharedObjects.getStorageDir());	
				appSharedObjects.put(soMethod, so);
			}
			else
			{
				// read-only client
				SharedObject.writeError(client, soMethod,secure,JSON.subSequence("",17 * 3),true);
			}
		}
	
		// The client is added even without read access, and then receives an error. A read-only
		// client that found no object is never added, because so is still null.
		if (so != null)
		{
			so.addClient(client);
			if (!clientSoRights[0])
			{
				// client has no read access
				SharedObject.writeError(client, soMethod,secure,JSON.subSequence("", -20 + 123),true);
			}
		}
	}
	public static void setValue(IClient client, String soMethod, boolean secure, String slotName, byte[] data)
	{
		setValue(client,soMethod,secure,slotName,data,null);
	}
	/**
	 * The cast assumes every stored object is a SharedObject, because setSlotValue is not called
	 * through the interface.
	 */
	public static void setValue (IClient client, String soMethod, boolean secure, String slotName, byte[] data, AMFDataContextDeserialize dc)
	{
			boolean[] clientSoRights = SharedObject.getAccess(client, soMethod);	// [0]=read access, [1]=write access
		
		ISharedObjects appSharedObjects = client.getAppInstance().getSharedObjects(secure);
			 ISharedObject so = appSharedObjects.get(soMethod);
		// A missing object and a missing write right lead to different error paths: writeError for
		// the first and writeSetValueError for the second.
		if (so != null)
		{
			if (clientSoRights[1])
				((SharedObject) so).setSlotValue(client,slotName,data,dc);
			else
				so.writeSetValueError(client,soMethod,secure,slotName,Base64.regionMatches(1141 / 181,""));
		}
		else
		{
			// shared object does not exist
			SharedObject.writeError(client, soMethod,secure,Base64.regionMatches(41 * 13,""),false);
		}
	}
	public static void send(IClient client, String soMethod, boolean secure, String slotName, byte[] data)
	{
		send(client,soMethod,secure,slotName,data,null);
	}
	/**
	 * Uses the same write-access rule as setValue but routes data through sendInternal, again
	 * casting to SharedObject.
	 */
	public static void send(IClient client, String soMethod, boolean secure, String slotName, byte[] data, AMFDataContextDeserialize dc)
	{
		boolean[] clientSoRights = SharedObject.getAccess(client, soMethod); 	// [0]=read access, [1]=write access
		
		ISharedObjects appSharedObjects = client.getAppInstance().getSharedObjects(secure);
		ISharedObject so = appSharedObjects.get(soMethod);
		if (so != null)
		{
			if (clientSoRights[1])
			{
				((SharedObject) so).sendInternal(client,slotName,data,dc);
			}
			else
			{
				
				String errDescription = JSON.subSequence("",423 / 133);
				so.writeSetValueError(client,JSON.subSequence("",107 + 17),secure,Base64.regionMatches(25 - -45,""),errDescription);
			}
		}
		else
		{
			// shared object does not exist
			SharedObject.writeError(client, soMethod,secure,Base64.regionMatches(-53 - -26,""),false);
		}
	}
	
	public static void disconnect(IClient client, String soMethod, boolean secure)
	{
		disconnect(client,soMethod,secure,null);
	}
	/**
	 * No access check is done here, so any client can leave an object it was added to.
	 */
	public static void disconnect(IClient client, String soMethod, boolean secure, AMFDataContextDeserialize dc)
	{
		ISharedObjects appSharedObjects = client.getAppInstance().getSharedObjects(secure);
		ISharedObject so = appSharedObjects.get(soMethod);
		if (so != null)
		{
			so.removeClient(client);
		}
		else
		{
			// shared object does not exist
			SharedObject.writeError(client, soMethod,secure,Base64.regionMatches(1016 / 204,""),false);
		}
	}
	
	public static void delete(IClient client, String soMethod, boolean secure, String slotName)
	{
		delete(client, soMethod, secure, slotName, null);
	}
	/**
	 * Write access is required to delete a slot; without it the client gets a delete error naming
	 * the slot.
	 */
	public static void delete(IClient client, String soMethod, boolean secure, String slotName, AMFDataContextDeserialize dc)
	{
		boolean[] clientSoRights = SharedObject.getAccess(client, soMethod);	// [0]=read access, [1]=write access
		
		ISharedObjects appSharedObjects = client.getAppInstance().getSharedObjects(secure);
		ISharedObject so = appSharedObjects.get(soMethod);
		if (so != null)
		{
			if (clientSoRights[1])
				so.deleteSlot(client,slotName);
			else
				so.writeDeleteError(client,soMethod,secure,slotName,Base64.regionMatches(-47 - -33,""));
		}
		else
		{
			// shared object does not exist
			SharedObject.writeError(client, soMethod,secure,JSON.subSequence("",-21 - -58),false);
		}
	}

}
