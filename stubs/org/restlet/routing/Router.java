// Stand-in for Restlet (org.restlet.routing.Router): passes a call to the attached Restlet or resource class
// whose URI template matches the rest of the path, preferring the template with the most fixed text;
// the default route takes what none matches. A resource class gets a new instance for each call.
package org.restlet.routing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;

public class Router extends Restlet
{
	public static class Route
	{
		private final Template template;
		private final Restlet next;
		private final Class<?> resourceClass;

		Route(Template template, Restlet next, Class<?> resourceClass)
		{
			this.template = template;
			this.next = next;
			this.resourceClass = resourceClass;
		}

		public Template getTemplate()
		{
			return template;
		}
	}

	private final List<Route> routes = new CopyOnWriteArrayList<Route>();
	private Route defaultRoute = null;
	private int defaultMatchingMode = Template.MODE_EQUALS;

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public void setDefaultMatchingMode(int defaultMatchingMode)
	{
		this.defaultMatchingMode = defaultMatchingMode;
	}

	public Route attach(String pathTemplate, Restlet target)
	{
		Route route = new Route(new Template(pathTemplate, defaultMatchingMode), target, null);
		routes.add(route);
		return route;
	}

	public Route attach(String pathTemplate, Class<?> resourceClass)
	{
		Route route = new Route(new Template(pathTemplate, defaultMatchingMode), null, resourceClass);
		routes.add(route);
		return route;
	}

	public Route attach(Restlet target)
	{
		defaultRoute = new Route(new Template("", Template.MODE_STARTS_WITH), target, null);
		return defaultRoute;
	}

	public synchronized void start() throws Exception
	{
		for (Route route : routes)
		{
			if (route.next != null)
				route.next.start();
		}
		if (defaultRoute != null && defaultRoute.next != null)
			defaultRoute.next.start();
		super.start();
	}

	public void handle(Request request, Response response)
	{
		String remaining = request.getRemainingPart();
		Route best = null;
		Map<String, Object> bestAttributes = null;
		int bestLength = 0;
		for (Route route : routes)
		{
			Map<String, Object> attributes = new HashMap<String, Object>();
			int length = route.template.parse(remaining, attributes);
			// Routes are ranked only by their templates' fixed text length, with ties going to the
			// first attached, unlike Restlet, which scores each match according to its routing
			// mode.
			if (length >= 0 && (best == null || route.template.getLiteralLength() > best.template.getLiteralLength()))
			{
				best = route;
				bestAttributes = attributes;
				bestLength = length;
			}
		}
		if (best == null && defaultRoute != null)
		{
			best = defaultRoute;
			bestAttributes = new HashMap<String, Object>();
		}
		if (best == null)
		{
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		request.getAttributes().putAll(bestAttributes);
		request.setRemainingPart(remaining.substring(bestLength));
		if (best.next != null)
		{
			best.next.handle(request, response);
			return;
		}
		try
		{
			ServerResource resource = (ServerResource) best.resourceClass.getDeclaredConstructor().newInstance();
			resource.init(getContext(), request, response);
			resource.handle();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
		}
	}
}
