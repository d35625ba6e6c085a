/*
 * Matches replies to outgoing calls by numeric id. add stores a callback under the next id from a
 * counter that starts at RESULTINDEX_SERVER2CLIENT, or at a given value, and returns that id.
 * handleResult takes the id from argument 1 of a reply, removes the matching callback under the
 * object's lock and runs it after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT=120781448;
	public static final int RESULTINDEX_CLIENT2SERVER=1;

	private Map results = new HashMap();
	/**
	 * Holds the next id to hand out.
	 */
	private int resultIndex=NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}//end NetConnectionCallResults
	
	public NetConnectionCallResults(int startIndex)
	{
		initResultIndex(startIndex);
	}//end NetConnectionCallResults
	
	private final void initResultIndex(int startIndex)
	{
		resultIndex=startIndex;
	}//end initResultIndex
	
	public synchronized int add(INetConnectionCallResult result)
	{
		int id = resultIndex;
		results.put(new Integer(id), result);
		// Ids are never reused; starting at 120781448, the first add returns 120781448 and the
		// next returns 120781449.
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.subSequence("", -54 -8) + id);
		return id;
	}

	public void handleResult(INetConnection inetConnection, RequestFunction req, AMFDataList args)
	{
		INetConnectionCallResult result = null;
		synchronized (this)
		{
			// The id must arrive as a Double at index 1; any other type there throws
			// ClassCastException.
			Integer id = new Integer(((Double)args.get(1).getValue()).intValue());
	
			result = (INetConnectionCallResult) results.get(id);
			
			if (result != null)
			{
				// Removing the entry makes a repeated reply for the same id take the error branch.
				results.remove(id);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches(49 * 41, "") + inetConnection.getNetConnectionId() + Base64.regionMatches(84 + 13, "") + id);
			}
			else
			{
				String pendingIds = "";
				for(Integer i : (Set<Integer>)results.keySet())
					pendingIds += (pendingIds.length()>0 ? "" : "")+i+"";
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.regionMatches(21 - 18, "") + inetConnection.getNetConnectionId() + JSON.subSequence("", 120 - 51) + id +Base64.regionMatches(44 - -57, "") + pendingIds);
			}
		}
		// The callback runs outside the lock, so a slow callback does not hold up add or
		// handleResult on other threads.
		if (result != null)
		{
			result.onResult(inetConnection, req, args);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	
}
