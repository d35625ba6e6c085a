/*
 * Hands out increasing integer ids for pending call results. When a reply arrives, it finds the
 * result stored under the id in the reply's second parameter, removes it and calls its onResult.
 * Storing and the lookup-and-remove step share the instance lock, but the callback runs outside
 * it.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results;
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		results = new HashMap();
		setStartIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int startindex)
	{
		results = new HashMap();
		setStartIndex(startindex);
	}

	private final void setStartIndex(int startIndex)
	{
		resultIndex = startIndex;
	}

	/**
	 * Returns the id used, then advances; starting at 1, the first two results get ids 1 and 2.
	 */
	public synchronized int add(IModuleCallResult result)
	{
		int count = resultIndex;
		results.put(new Integer(count), result);
		resultIndex++;
		return count;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList parameters)
	{
		IModuleCallResult result = null;

		synchronized (this)
		{
			// Parameter 1 must hold a Double; intValue drops any fraction.
			Integer key = new Integer(((Double)parameters.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(key);
			if (result != null)
			{
				// Each id is answered once; a second reply with the same id finds nothing and is
				// only logged.
				results.remove(key);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(JSON.subSequence("", 7 * 13) + key);
			}
		}

		if (result != null)
		{
			result.onResult(client, function, parameters);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int index)
	{
		resultIndex = index;
	}
}
