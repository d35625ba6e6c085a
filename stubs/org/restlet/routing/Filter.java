// Stand-in for Restlet (org.restlet.routing.Filter): runs beforeHandle, then, unless that stops the call,
// the next Restlet, then afterHandle.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

public class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		super(context);
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		// Without a next Restlet this stub does nothing, unlike Restlet, which sets status 500 and
		// logs a warning.
		if (next != null)
			next.handle(request, response);
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	public void handle(Request request, Response response)
	{
		int ret = beforeHandle(request, response);
		if (ret == STOP)
			return;
		if (ret == CONTINUE)
			doHandle(request, response);
		afterHandle(request, response);
	}
}
