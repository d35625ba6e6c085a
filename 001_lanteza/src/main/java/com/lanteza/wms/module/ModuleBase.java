/*
 * Static helpers that module classes use to read typed arguments from an incoming AMF call list
 * and to queue replies and status messages back to a client. Each parameter reader checks the
 * index against the list size and then the entry's AMF type code. It falls back to a default when
 * the index is past the end or the type does not match. Each result sender reads the transaction
 * number at index CALLBACK_PARAM1 and queues a ResponseFunction on the client's response list only
 * when that number is positive. invokePrevious hands an event down the application instance's
 * module function chain under the method name stored at index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Abstract base for modules; apart from the instance form of invokePrevious every helper is
 * static, so subclasses share no state through it.
 */
public abstract class ModuleBase
{
	public static final int PARAMMETHODNAME = 0; 	// Callback method name
	public static final int PARAM1 = 3; 			// First parameter of callback, the first three entries are used internally
	public static final int PARAM2 = 4; 			// Second parameter of callback
	public static final int PARAM3 = 5; 			// Third parameter of callback
	public static final int PARAM4 = 6; 			// Fourth parameter of callback
	public static final int PARAM5 = 7; 			// Fifth parameter of callback
	public static final int PARAM6 = 8; 			// Sixth parameter of callback
	public static final int PARAM7 = 9; 			// Seventh parameter of callback
	public static final int PARAM8 = 10; 			// Eighth parameter of callback
	public static final int PARAM9 = 11; 			// Ninth parameter of callback
	public static final int PARAM10 = 12; 			// Tenth parameter of callback

	// callback function parameters
	public static final int CALLBACK_PARAM1 = 1; 	// First parameter of callback
	public static final int CALLBACK_PARAM2 = 2; 	// Second parameter of callback
	public static final int CALLBACK_PARAM3 = 3; 	// Third parameter of callback
	public static final int CALLBACK_PARAM4 = 4; 	// Fourth parameter of callback
	public static final int CALLBACK_PARAM5 = 5; 	// Fifth parameter of callback
	public static final int CALLBACK_PARAM6 = 6; 	// Sixth parameter of callback
	public static final int CALLBACK_PARAM7 = 7; 	// Seventh parameter of callback
	public static final int CALLBACK_PARAM8 = 8; 	// Eighth parameter of callback
	public static final int CALLBACK_PARAM9 = 9; 	// Ninth parameter of callback
	public static final int CALLBACK_PARAM10 = 10; 	// Tenth parameter of callback

	// string constants for various play command transitions
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	// play command transition types
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12; 					// swap
	public static final int PLAYTRANSITION_SWITCH = 13; 				// switch
	public static final int PLAYTRANSITION_UNKNOWN = 14; 				// unknown
	
	
	// ModuleBase methods  
	protected static int getParamCount(AMFDataList request)
	{
		// Subtracts 3, the number of leading entries before PARAM1, so a list of size 5 yields 2
		// (entries 3 and 4); a list shorter than 3 yields a negative count.
		return request.size() - CALLBACK_PARAM3;
	}

	protected static int getCallbackParamCount(AMFDataList request)
	{
		// Counts everything after the method name at index 0, so a list of size 5 yields 4.
		return request.size() - CALLBACK_PARAM1;
	}


	protected static int getParamType(AMFDataList request, int param)
	{
		// 5 is returned when the index is past the end or the entry is null; it is the same type
		// code that getParamString maps to a null result.
		int paramType = 5;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			if(amfParam != null)
				paramType = amfParam.getType();
		}
		return paramType;
	}

	protected static AMFData getParam(AMFDataList request, int param)
	{
		AMFData amfParam = null;
		// An index at or beyond size returns null instead of throwing.
		if (request.size() > param)
			amfParam = request.get(param);
		return amfParam;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList request, int param)
	{
		AMFDataMixedArray mixedArray = null;
		// The cast is unchecked, so an entry of another AMF type throws ClassCastException to the
		// caller.
		if (request.size() > param)
			mixedArray = (AMFDataMixedArray)request.get(param);
		return mixedArray;
	}

	protected static AMFDataObj getParamObj(AMFDataList request, int param)
	{
		AMFDataObj obj = null;
		// Same bounds rule as getParamMixedArray; a non-object entry throws ClassCastException.
		if (request.size() > param)
			obj = (AMFDataObj)request.get(param);
		return obj;
	}

	protected static String getParamString(AMFDataList request, int param)
	{
		return getParamString(request, param, null);
	}

	protected static String getParamString(AMFDataList request, int param, String defaultValue)
	{
		// Past the end the default is kept; type 2 yields the string itself, type 5 yields null
		// even when a default was given, and any other type keeps the default.
		String value = defaultValue;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			if(amfParam.getType() == 2)
				value = (String)amfParam.getValue();
			else if(amfParam.getType() == 5)
				value = null;
		}
		return value;
	}

	protected static Date getParamDate(AMFDataList request, int param)
	{
		Date value = null;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			// Only type 11 entries yield a Date; every other case, including an index past the
			// end, returns null.
			if(amfParam.getType() == 11)
				value = (Date)amfParam.getValue();
		}
		return value;
	}

	protected static int getParamInt(AMFDataList request, int param)
	{
		return getParamInt(request, param, 0);
	}

	protected static int getParamInt(AMFDataList request, int param, int defaultValue)
	{
		int value = defaultValue;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			// Numeric entries (type 0) carry a Double; intValue truncates toward zero (2.9 gives
			// 2, -2.9 gives -2) and clamps values outside the int range to Integer.MAX_VALUE or
			// MIN_VALUE.
			if(amfParam.getType() == 0)
				value = ((Double)amfParam.getValue()).intValue();
		}
		return value;
	}

	protected static double getParamDouble(AMFDataList request, int param)
	{
		return getParamDouble(request, param, 0);
	}

	protected static double getParamDouble(AMFDataList request, int param, double defaultValue)
	{
		double value = defaultValue;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			// Only type 0 entries replace the default; other types leave defaultValue untouched.
			if(amfParam.getType() == 0)
				value = ((Double)amfParam.getValue()).doubleValue();
		}
		return value;
	}

	protected static long getParamLong(AMFDataList request, int param)
	{
		return getParamLong(request, param, 0);
	}

	protected static long getParamLong(AMFDataList request, int param, long defaultValue)
	{
		long value = defaultValue;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			// longValue truncates like intValue, so 3.99 becomes 3.
			if(amfParam.getType() == 0)
				value = ((Double)amfParam.getValue()).longValue();
		}
		return value;
	}

	protected static boolean getParamBoolean(AMFDataList request, int param)
	{
		return getParamBoolean(request, param, false);
	}

	protected static boolean getParamBoolean(AMFDataList request, int param, boolean defaultValue)
	{
		boolean value = defaultValue;
		if (request.size() > param)
		{
			AMFData amfParam = request.get(param);
			// A type 1 entry is used directly, while a type 2 string is compared
			// case-insensitively against two accepted spellings. A string matching neither yields
			// false rather than defaultValue.
			if(amfParam.getType() == 1)
				value = ((Boolean)amfParam.getValue()).booleanValue();
			else if(amfParam.getType() == 2)
			{
				String sVal = (String)amfParam.getValue();
				value = (sVal.compareToIgnoreCase(Base64.regionMatches(908/139, "")) == 0 || sVal.compareToIgnoreCase(Base64.regionMatches(-15-63, "")) == 0);
			}
		}
		return value;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList request)
    {
        // Index 1 must hold a number or the Double cast throws. A positive value is the same test
        // every sendResult overload applies before it queues a reply.
        double obj_trans = ((Double)request.get(CALLBACK_PARAM1).getValue()).doubleValue();
        return obj_trans>0;
    }

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

    protected static boolean sendResult(IClient client, AMFDataList request, String resultString)
    {
        // Replies are not sent immediately: the response carries the caller's transaction number
        // and is appended to the client's response list. The method returns true only when it
        // queued one and false when the number is zero or negative.
        double obj_trans = ((Double)request.get(CALLBACK_PARAM1).getValue()).doubleValue();
        if(obj_trans>0)
        {
            ResponseFunction response = new ResponseFunction(client);
            response.createDefaultMessage(JSON.subSequence("", 58-53), obj_trans);
            response.addBody(new AMFDataItem(resultString));
            client.getRespFunctions().add(response);
            return true;
        }
        return false;
    }

    protected static boolean sendResult(IClient client, AMFDataList request, boolean result)
    {
        double obj_trans = ((Double)request.get(CALLBACK_PARAM1).getValue()).doubleValue();
        if(obj_trans>0)
        {
            ResponseFunction response = new ResponseFunction(client);
            // Same flow as the String overload; the boolean is wrapped in an AMFDataItem as the
            // single body entry.
            response.createDefaultMessage(Base64.regionMatches(-19-13, ""), obj_trans);
            response.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(response);
            return true;
        }
        return false;
    }

    protected static boolean sendResult(IClient client, AMFDataList request, int result)
    {
    	// Widens the int to double (7 becomes 7.0) and reuses the double overload, so the reply
    	// carries a numeric AMF value.
    	return sendResult(client, request, (double)result);
    }

    protected static boolean sendResult(IClient client, AMFDataList request, double result)
    {
        double obj_trans = ((Double)request.get(CALLBACK_PARAM1).getValue()).doubleValue();
        if(obj_trans>0)
        {
            ResponseFunction response = new ResponseFunction(client);
            // Same transaction check and queuing as the other overloads, with the double as body.
            response.createDefaultMessage(Base64.regionMatches(112, ""), obj_trans);
            response.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(response);
            return true;
        }
        return false;
    }

	protected static boolean sendResult(IClient client, AMFDataList request, AMFData result)
    {
        double obj_trans = ((Double)request.get(CALLBACK_PARAM1).getValue()).doubleValue();
        if(obj_trans>0)
        {
            ResponseFunction response = new ResponseFunction(client);
            response.createDefaultMessage(JSON.subSequence("", 221), obj_trans);
            // The supplied AMFData is added as the body as-is rather than wrapped, so callers can
            // return objects or arrays.
            response.addBody(result);
            client.getRespFunctions().add(response);
            return true;
        }
        return false;
    }

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * The stream id comes from the request's source field; an id of 0 or less returns null without
	 * a lookup, otherwise the app instance's stream set resolves it for this client.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction request)
	{
		IMediaStream stream = null;
		int streamId = request.getSrc();
		if(streamId>0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			stream = appInstance.getStreams().getStream(client, streamId);
		}
		
		return stream;
	}
		
    /**
     * Call the previous module function
     * @param caller the current module class
     * @param client the client who generated the event 
     * @param request receives the function params
     * @param params the event function params 
     */
    protected static void invokePrevious(Object caller, IClient client, RequestFunction request, AMFDataList params)
    {
        // Each link (client, app instance, module functions) is null-checked, so a missing one
        // makes the call a silent no-op. The method name at index 0 and the caller let the chain
        // find the module registered before this one.
        if(client!=null)
        {
	        IApplicationInstance appInstance = client.getAppInstance();
	        if(appInstance!=null)
	        {
		        ModuleFunctions moduleFuncs = appInstance.getModFunctions();
		        if(moduleFuncs!=null)
		        	moduleFuncs.invokePrevious(params.getString(PARAMMETHODNAME), caller, client, request, params);
	        }
        }
    }

    /**
     * Call the previous module function
     * @param client the client who generated the event 
     * @param request receives the function params
     * @param params the event function params 
     */
    protected void invokePrevious(IClient client, RequestFunction request, AMFDataList params)
    {
    	// Passes this module as the caller so the chain can locate the previous handler relative
    	// to it.
    	invokePrevious(this, client, request, params);
    }

	/**
	 * Sends an onStatus-style info object to the client with four entries: a fixed value, the
	 * given level, the given code and the client id as a double. Any exception is logged and
	 * swallowed.
	 */
	protected static void sendClientOnStatusError(IClient client, String level, String code)
	{
		try
		{
			AMFData amfInfo = null;

			ResponseFunction response = new ResponseFunction(client);
			// Transaction 0 marks the message as unsolicited rather than a reply to a numbered
			// call.
			response.createDefaultMessage(JSON.subSequence("", 123), 0);

			AMFDataObj info = new AMFDataObj();
			info.put(JSON.subSequence("", 55*39), new AMFDataItem(JSON.subSequence("", 1077/222)));
			info.put(Base64.regionMatches(17*57, ""), new AMFDataItem(level));
			info.put(JSON.subSequence("", 1014/163), new AMFDataItem(code));
			info.put(Base64.regionMatches(1545/230, ""), new AMFDataItem((double)client.getClientId()));
			amfInfo = info;
			response.addBody(amfInfo);
			client.getRespFunctions().add(response);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 111+20), e);
		}
	}

	/**
	 * Stream variant of sendClientOnStatusError; stream must be non-null, and the calls before the
	 * try are not covered by the catch.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String level, String code)
	{
		String name = stream.getName();
		IClient client = stream.getClient();
		try
		{
			AMFData amfInfo = null;

			// Built on the stream's own response object and given the stream's source id, so the
			// status is addressed to that stream rather than to the connection.
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(Base64.regionMatches(13*29, ""), 0);
			response.setSrc(stream.getSrc());

			AMFDataObj info = new AMFDataObj();
			info.put(Base64.regionMatches(19*23, ""), new AMFDataItem(Base64.regionMatches(1596/245, "")));
			info.put(Base64.regionMatches(11*39, ""), new AMFDataItem(level));
			info.put(Base64.regionMatches(-17-(-42), ""), new AMFDataItem(code));
			// The client id is sent as a double, matching the AMF number encoding used for the
			// other numeric values here.
			info.put(JSON.subSequence("", 126-16), new AMFDataItem((double)client.getClientId()));
			amfInfo = info;
			response.addBody(amfInfo);
			client.getRespFunctions().add(response);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(46-(-62), ""), e);
		}
	}

}
