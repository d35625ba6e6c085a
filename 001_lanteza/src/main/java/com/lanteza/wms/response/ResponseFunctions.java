/*
 * Queues response functions and writes them, oldest first, to a stream. add, clear and isPending
 * share one monitor. output takes that monitor only to remove the next function, so the write
 * itself runs unlocked and functions added meanwhile join the same pass.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// messages waiting to go out to one client or net connection, written in the order they were added
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	/**
	 * Hands the stream on to the OutputStream overload.
	 */
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		return output((OutputStream)out, chunkSize);
	}

	// a function marked doBreak ends this output, the ones behind it wait for the next
	public int output(OutputStream out, int chunkSize)
	{
		// Sum of what each function's write returned.
		int written = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() <= 0)
					break;
				function = functions.remove(0);
			}
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
