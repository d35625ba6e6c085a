// Stand-in for Restlet's Simple extension (org.restlet.ext.simple.HttpServerHelper): carries HTTP for a
// Server connector over the JDK's com.sun.net.httpserver, turning each exchange into a Request/Response.
package org.restlet.ext.simple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class HttpServerHelper
{
	protected final Server server;
	private HttpServer httpServer;
	private ExecutorService executor;

	public HttpServerHelper(Server server)
	{
		this.server = server;
	}

	public Protocol getProtocol()
	{
		return Protocol.HTTP;
	}

	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		return HttpServer.create(address, 0);
	}

	public void start() throws Exception
	{
		InetSocketAddress address = server.getAddress() == null ? new InetSocketAddress(server.getPort()) : new InetSocketAddress(server.getAddress(), server.getPort());
		httpServer = createServer(address);
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::handle);
		httpServer.start();
	}

	public void stop()
	{
		if (httpServer != null)
			httpServer.stop(0);
		if (executor != null)
			executor.shutdown();
		httpServer = null;
	}

	/**
	 * Both bodies are held whole in memory here, unlike Restlet, which streams them.
	 */
	private final void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
			Request request = new Request(Method.valueOf(exchange.getRequestMethod()), getProtocol().getSchemeName() + "://" + host + exchange.getRequestURI().toString());
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
				request.getHeaders().put(header.getKey().toLowerCase(), String.join(", ", header.getValue()));
			request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
			request.getClientInfo().setAgent(request.getHeaders().get("user-agent"));
			request.getClientInfo().setAccept(request.getHeaders().get("accept"));
			request.setChallengeResponse(ChallengeResponse.parse(request.getHeaders().get("authorization")));
			byte[] body = readAll(exchange.getRequestBody());
			if (body.length > 0)
			{
				String contentType = request.getHeaders().get("content-type");
				request.setEntity(new StringRepresentation(new String(body, StandardCharsets.UTF_8), contentType == null ? MediaType.APPLICATION_OCTET_STREAM : MediaType.valueOf(contentType)));
			}

			Response response = new Response(request);
			server.handle(request, response);

			for (Map.Entry<String, String> header : response.getHeaders().entrySet())
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			Representation entity = response.getEntity();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (entity != null)
			{
				entity.write(out);
				if (entity.getMediaType() != null)
					exchange.getResponseHeaders().set("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
			}
			int code = response.getStatus().getCode();
			boolean noBody = out.size() == 0 || exchange.getRequestMethod().equalsIgnoreCase("HEAD") || code == 204 || code == 304;
			exchange.sendResponseHeaders(code, noBody ? -1 : out.size());
			if (!noBody)
			{
				try (OutputStream os = exchange.getResponseBody())
				{
					out.writeTo(os);
				}
			}
		}
		catch (RuntimeException e)
		{
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}
}
