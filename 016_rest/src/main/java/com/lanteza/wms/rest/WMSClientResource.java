/*
 * Each call builds a fresh Restlet Request and sends it through send. When the server answers 401
 * with a Digest challenge and Digest is enabled, the request is sent once more with a header from
 * digestAuthorization. The final status and entity are kept in fields and also returned, so they
 * stay readable after a thrown ResourceException.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * Client side of a REST call: sends GET, PUT, POST or DELETE to one URI through the client helper
 * registered with the Engine, with the credentials of a WMSClientSecurity (Basic sent at once; Digest
 * answered to the server's challenge). An object to send goes as JSON; JSON is asked for in return.
 * An error status throws a ResourceException, the response's entity staying readable.
 */
public class WMSClientResource
{
	private static final SecureRandom random = new SecureRandom();

	private final String uri;
	private final WMSClientSecurity security;
	private Status status = null;
	private Representation responseEntity = null;

	public WMSClientResource(String uri, WMSClientSecurity security)
	{
		this.uri = uri;
		this.security = security;
	}

	public Status getStatus()
	{
		return status;
	}

	public Representation getResponseEntity()
	{
		return responseEntity;
	}

	public Representation get() throws ResourceException
	{
		return handle(Method.GET, null);
	}

	public Representation put(Object entity) throws ResourceException
	{
		return handle(Method.PUT, entity);
	}

	public Representation post(Object entity) throws ResourceException
	{
		return handle(Method.POST, entity);
	}

	public Representation delete() throws ResourceException
	{
		return handle(Method.DELETE, null);
	}

	private final Representation handle(Method method, Object entity)
	{
		Representation body;
		try
		{
			// null goes as no body, a Representation as it is, and any other object as JSON; a
			// serialization IOException becomes a 400 ResourceException before anything is sent.
			body = entity == null || entity instanceof Representation ? (Representation) entity : new JacksonRepresentation<Object>(entity);
		}
		catch (IOException e)
		{
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		Response response = send(method, body, null);
		String challenge = response.getHeaders().get("WWW-Authenticate");
		// Retries once, only on a 401 whose WWW-Authenticate starts with Digest in any letter
		// case, with Digest enabled and a username set. A second 401 is kept and thrown like any
		// other error.
		if (response.getStatus().getCode() == 401 && challenge != null && security != null && security.isDigest() && security.getUsername() != null
				&& challenge.regionMatches(true, 0, ChallengeScheme.HTTP_DIGEST.getTechnicalName(), 0, 6))
			response = send(method, body, digestAuthorization(method, challenge));
		// Status and entity are stored before the error check, so a caller can still read the
		// error body after catching.
		status = response.getStatus();
		responseEntity = response.getEntity();
		if (status.isError())
			throw new ResourceException(status);
		return responseEntity;
	}

	private final Response send(Method method, Representation body, String authorization)
	{
		Request request = new Request(method, uri);
		request.getClientInfo().setAccept("application/json, application/xml;q=0.9, */*;q=0.5");
		request.setEntity(body);
		// A given Authorization, which is the Digest answer on the retry, replaces Basic, so the
		// two are never sent together.
		if (authorization != null)
			request.getHeaders().put("Authorization", authorization);
		else if (security != null && security.isBasicAuth() && security.getUsername() != null)
		{
			// A null password counts as empty: user u with no password sends Basic dTo=, the
			// base64 of "u:".
			String pair = security.getUsername() + ":" + (security.getPassword() == null ? "" : security.getPassword());
			request.getHeaders().put("Authorization", ChallengeScheme.HTTP_BASIC.getTechnicalName() + " " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		Response response = new Response(request);
		HttpClientHelper client = null;
		// Takes the first registered HttpClientHelper; if there is none, a new unregistered helper
		// is made for this one call.
		for (Object registered : Engine.getInstance().getRegisteredClients())
		{
			if (registered instanceof HttpClientHelper)
			{
				client = (HttpClientHelper) registered;
				break;
			}
		}
		(client == null ? new HttpClientHelper(null) : client).handle(request, response);
		return response;
	}

	// the Authorization header answering a Digest challenge (RFC 7616, MD5, qop=auth when offered)
	private final String digestAuthorization(Method method, String challenge)
	{
		// substring(6) skips the six letters of the scheme name, leaving only the parameter list.
		Map<String, String> params = ChallengeResponse.parseParameters(challenge.substring(6));
		String realm = params.containsKey("realm") ? params.get("realm") : "";
		String nonce = params.get("nonce");
		URI target = URI.create(uri);
		// The digest URI is the raw path plus the raw query, with no host: path /a with query x=1
		// gives /a?x=1.
		String digestUri = target.getRawPath() + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
		// HA1 hashes user, realm and password, and HA2 hashes method and digest URI; a missing
		// realm counts as empty.
		String ha1 = DigestAuthenticator.md5Hex(security.getUsername() + ":" + realm + ":" + (security.getPassword() == null ? "" : security.getPassword()));
		String ha2 = DigestAuthenticator.md5Hex(method.getName() + ":" + digestUri);
		String header = ChallengeScheme.HTTP_DIGEST.getTechnicalName() + " username=\"" + security.getUsername() + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + digestUri + "\"";
		String qop = params.get("qop");
		// Any qop list containing auth, such as auth,auth-int, is answered with qop=auth and count
		// 00000001, since each challenge is answered only once.
		if (qop != null && qop.contains("auth"))
		{
			String cnonce = Long.toHexString(random.nextLong());
			header += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + DigestAuthenticator.md5Hex(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		}
		else
			header += ", response=\"" + DigestAuthenticator.md5Hex(ha1 + ":" + nonce + ":" + ha2) + "\"";
		// opaque is echoed back only when the challenge had one, and the algorithm is always named
		// MD5.
		if (params.get("opaque") != null)
			header += ", opaque=\"" + params.get("opaque") + "\"";
		return header + ", algorithm=MD5";
	}
}
