// Stand-in for Restlet (org.restlet.Context): the parameters of a connector or an application.
package org.restlet;

import org.restlet.util.Series;

public class Context
{
	private final Series parameters = new Series();

	public Series getParameters()
	{
		return parameters;
	}
}
