// Stand-in for Restlet (org.restlet.resource.ServerResource): a resource made for one call. It answers
// the method of its @Get/@Post method, else its get()/put()/post()/delete(), and turns a plain object
// returned into JSON or XML as the request's Accept header asks. Fields are transient so that
// serializing a resource (XStream) leaves them out.
package org.restlet.resource;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;

public class ServerResource
{
	private transient Context context;
	private transient Request request;
	private transient Response response;

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request.getAttributes();
	}

	public String getQuery()
	{
		return request == null ? null : request.getResourceRef().getQuery();
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		if (response != null)
			response.setStatus(status, description);
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	protected Representation get() throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation put(Representation entity) throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation post(Representation entity) throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation delete() throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	// runs the call: init, the method that answers the request's verb, release; the result becomes the entity
	public Representation handle()
	{
		Representation result = null;
		try
		{
			doInit();
			result = doHandle();
		}
		catch (ResourceException e)
		{
			setStatus(e.getStatus(), e.getMessage());
		}
		finally
		{
			doRelease();
		}
		if (result != null)
			response.setEntity(result);
		return result;
	}

	private final Representation doHandle()
	{
		String verb = request.getMethod().getName();
		for (java.lang.reflect.Method method : getClass().getMethods())
		{
			// Only @Get and @Post are looked up here, unlike Restlet, which also matches @Put,
			// @Delete and others, and reads annotation values naming media types.
			boolean annotated = (verb.equals("GET") && method.getAnnotation(Get.class) != null) || (verb.equals("POST") && method.getAnnotation(Post.class) != null);
			if (!annotated)
				continue;
			try
			{
				// The raw request entity is passed as is, unlike Restlet, which first converts it
				// to the parameter's type.
				Object ret = method.getParameterCount() == 1 ? method.invoke(this, request.getEntity()) : method.invoke(this);
				return toRepresentation(ret);
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof ResourceException)
					throw (ResourceException) e.getCause();
				throw new ResourceException(Status.SERVER_ERROR_INTERNAL, String.valueOf(e.getCause()));
			}
			catch (IllegalAccessException | java.io.IOException e)
			{
				throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.toString());
			}
		}
		if (verb.equals("GET"))
			return get();
		if (verb.equals("PUT"))
			return put(request.getEntity());
		if (verb.equals("POST"))
			return post(request.getEntity());
		if (verb.equals("DELETE"))
			return delete();
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	private final Representation toRepresentation(Object ret) throws java.io.IOException
	{
		if (ret == null || ret instanceof Representation)
			return (Representation) ret;
		MediaType mediaType = request.getClientInfo().getPreferredMediaType(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML));
		if (mediaType == null)
		{
			// No acceptable type gives 415 here, unlike Restlet, which answers 406 Not Acceptable.
			setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
			return null;
		}
		for (Object converter : Engine.getInstance().getRegisteredConverters())
		{
			if (converter instanceof JacksonConverter)
			{
				Representation rep = ((JacksonConverter) converter).toRepresentation(ret, mediaType);
				if (rep != null)
					return rep;
			}
		}
		if (mediaType.equals(MediaType.APPLICATION_JSON))
			return new JacksonRepresentation<Object>(ret);
		Representation rep = new XstreamRepresentation<Object>(ret);
		rep.setMediaType(mediaType);
		return rep;
	}
}
