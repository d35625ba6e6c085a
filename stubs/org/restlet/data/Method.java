// Stand-in for Restlet (org.restlet.data.Method): an HTTP method by name.
package org.restlet.data;

public final class Method
{
	public static final Method GET = new Method("GET");
	public static final Method PUT = new Method("PUT");
	public static final Method POST = new Method("POST");
	public static final Method DELETE = new Method("DELETE");

	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	public static Method valueOf(String name)
	{
		for (Method method : new Method[] {GET, PUT, POST, DELETE})
		{
			if (method.name.equalsIgnoreCase(name))
				return method;
		}
		// A null name throws here, where Restlet returns null; only these four names map to
		// constants.
		return new Method(name.toUpperCase());
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object other)
	{
		return other instanceof Method && ((Method) other).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
