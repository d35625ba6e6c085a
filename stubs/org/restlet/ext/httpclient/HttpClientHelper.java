// Stand-in for Restlet's HTTP client extension (org.restlet.ext.httpclient.HttpClientHelper): sends a
// Request over HTTP(S) with HttpURLConnection and fills the Response (status, WWW-Authenticate, entity).
package org.restlet.ext.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

public class HttpClientHelper
{
	/**
	 * The client is ignored in this stub, unlike Restlet, whose helper keeps the client it helps.
	 */
	public HttpClientHelper(Restlet client)
	{
	}

	public void handle(Request request, Response response)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getResourceRef().toString()).openConnection();
			connection.setRequestMethod(request.getMethod().getName());
			connection.setInstanceFollowRedirects(false);
			if (request.getClientInfo().getAccept() != null)
				connection.setRequestProperty("Accept", request.getClientInfo().getAccept());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			if (request.getEntity() != null)
			{
				connection.setDoOutput(true);
				if (request.getEntity().getMediaType() != null)
					connection.setRequestProperty("Content-Type", request.getEntity().getMediaType().getName() + "; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream())
				{
					request.getEntity().write(out);
				}
			}
			int code = connection.getResponseCode();
			response.setStatus(Status.valueOf(code));
			// Only WWW-Authenticate is copied from the response headers in this stub, unlike
			// Restlet, which keeps them all.
			String challenge = connection.getHeaderField("WWW-Authenticate");
			if (challenge != null)
				response.getHeaders().put("WWW-Authenticate", challenge);
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0)
					body.write(buffer, 0, read);
				in.close();
				if (body.size() > 0)
					response.setEntity(new StringRepresentation(new String(body.toByteArray(), StandardCharsets.UTF_8), org.restlet.data.MediaType.valueOf(connection.getContentType())));
			}
		}
		catch (IOException e)
		{
			response.setStatus(new Status(1001, "Communication error: " + e.getMessage()));
		}
	}
}
