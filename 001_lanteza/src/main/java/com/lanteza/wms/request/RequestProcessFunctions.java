/*
 * processFunctions walks a client's message list and dispatches each complete message by its RTMP
 * type, and the first AMF value of a command picks its handler. Errors are logged per message, so
 * one bad message does not stop the rest.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

/*
 * Hands the complete messages of a client on: connect goes to ModuleConnect, call results to the client's
 * pending calls, other commands and data messages to the module functions of its application instance,
 * shared object messages to SharedObjectActions
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List<RequestFunction> functions)
	{
		// toArray gives a snapshot, so handlers may change the list while the loop runs.
		for (Object obj : functions.toArray())
		{
			RequestFunction function = (RequestFunction)obj;
			// Messages still collecting chunks wait for a later call.
			if (function.isPartial())
				continue;
			try
			{
				// Each pair is the AMF0 and the AMF3 form of one kind, and other types are passed
				// over.
				switch (function.getType())
				{
					case 20:
					case 17:
						processCommand(vhost, client, function);
						break;
					case 18:
					case 15:
						processData(client, function);
						break;
					case 19:
					case 16:
						processSharedObject(client, function);
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("processFunctions: " + client.getClientId(), e);
			}
		}
	}

	private static String getName(AMFDataList msg)
	{
		// Null for an empty message or one not starting with a string, which the callers treat as
		// nothing to do.
		if (msg == null || msg.size() < 1 || msg.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return null;
		return msg.getString(0);
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList msg = function.getMessage();
		String name = getName(msg);
		if (name == null)
			return;

		if (name.equals("connect"))
			ModuleConnect.connect(vhost, client, function, msg);
		else if (name.equals("_result") || name.equals("_error"))
			client.getCallResults().handleResult(client, function, msg);
		else
			invoke(client, name, function, msg);
	}

	/**
	 * Returns false without an application instance. When neither a module function nor a
	 * component takes the name, onCall receives it.
	 */
	private static boolean invoke(Client client, String name, RequestFunction function, AMFDataList msg)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return false;
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions.invoke(name, client, function, msg) || modFunctions.invokeComponent(name, client, function, msg))
			return true;
		modFunctions.onCall(name, client, function, msg);
		return false;
	}

	// the media of data messages went to the published stream already; a module may handle them by name
	private static void processData(Client client, RequestFunction function)
	{
		AMFDataList msg = function.getMessage();
		String name = getName(msg);
		IApplicationInstance appInstance = client.getAppInstance();
		if (name != null && appInstance != null && appInstance.getModFunctions().exists(name))
			appInstance.getModFunctions().invoke(name, client, function, msg);
	}

	// shared object message: name, version, persistence, reserved, then events of type, length, body
	private static void processSharedObject(Client client, RequestFunction function) throws Exception
	{
		if (client.getAppInstance() == null)
			return;
		byte[] data = function.getData();
		// AMF3 shared object messages may begin with a format byte 0, which is skipped here. Their
		// events get a deserialize context, and AMF0 events get null.
		int offset = (function.getType() == 16 && data.length > 0 && data[0] == 0) ? 1 : 0;
		AMFDataContextDeserialize dc = (function.getType() == 16) ? AMFData.createContextDeserialize() : null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		// readUTF takes a 2-byte length and the name. The first int after it is not used, bit 2 of
		// the second marks persistence, and the third is skipped.
		String soName = in.readUTF();
		in.readInt();
		boolean persistent = (in.readInt() & 2) != 0;
		in.readInt();
		// 5 bytes make one event header: a type byte and a 4-byte length.
		while (in.available() >= 5)
		{
			int eventType = in.readByte();
			int len = in.readInt();
			// A length past the end is cut to what is left: 100 declared with 40 remaining reads
			// 40, and the loop ends.
			byte[] body = new byte[Math.min(len, in.available())];
			in.readFully(body);
			// Events of other types are read past.
			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, soName, persistent, dc);
					break;
				case 2:
					SharedObjectActions.disconnect(client, soName, persistent, dc);
					break;
				case 3:
				{
					// The slot name comes first, then the rest of the body as the raw value.
					DataInputStream ev = new DataInputStream(new ByteArrayInputStream(body));
					String slotName = ev.readUTF();
					byte[] value = new byte[ev.available()];
					ev.readFully(value);
					SharedObjectActions.setValue(client, soName, persistent, slotName, value, dc);
					break;
				}
				case 6:
				{
					DataInputStream ev = new DataInputStream(new ByteArrayInputStream(body));
					// One byte before the handler name is passed over, and the rest of the body is
					// the parameters.
					ev.readByte();
					String handler = ev.readUTF();
					byte[] params = new byte[ev.available()];
					ev.readFully(params);
					SharedObjectActions.send(client, soName, persistent, handler, params, dc);
					break;
				}
				case 10:
				{
					DataInputStream ev = new DataInputStream(new ByteArrayInputStream(body));
					SharedObjectActions.delete(client, soName, persistent, ev.readUTF(), dc);
					break;
				}
			}
		}
	}
}
