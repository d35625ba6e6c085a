// Stand-in for Restlet (org.restlet.Restlet): something that handles a call (request and response).
package org.restlet;

public class Restlet
{
	private Context context;
	private boolean started = false;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Empty here; Restlet's handle also starts a Restlet not yet started and answers 500 when that
	 * start fails.
	 */
	public void handle(Request request, Response response)
	{
	}

	public synchronized void start() throws Exception
	{
		started = true;
	}

	public synchronized void stop() throws Exception
	{
		started = false;
	}
}
