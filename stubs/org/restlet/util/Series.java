// Stand-in for Restlet (org.restlet.util.Series): named string parameters, in the order they were added.
package org.restlet.util;

import java.util.ArrayList;

public class Series extends ArrayList<String[]>
{
	private static final long serialVersionUID = 1L;

	public boolean add(String name, String value)
	{
		return add(new String[] {name, value});
	}

	public String getFirstValue(String name)
	{
		for (String[] entry : this)
		{
			if (entry[0].equals(name))
				return entry[1];
		}
		return null;
	}
}
