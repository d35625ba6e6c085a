/*
 * Drives the REST request chain directly with Request and Response objects built in code, with no
 * network. call hands a request, with an optional Authorization header and a client address, to
 * any Restlet, and Target records the last request that got through. One test covers routing
 * behind the black-list filter; the other covers digest authentication with the verifier's secret
 * lookup replaced, using nonces built by hand.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Method;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Router;

public class RESTAuthenticationRoutingTest
{
	/**
	 * A sink that leaves the response at its default 200 and keeps the request, so a test can tell
	 * whether it was reached and read its attributes.
	 */
	static class Target extends Restlet
	{
		Request last = null;

		public void handle(Request request, Response response)
		{
			last = request;
		}
	}

	/**
	 * ChallengeResponse.parse turns a raw header value into the object the authenticators read;
	 * with null, the request carries no credentials.
	 */
	static Response call(Restlet restlet, String uri, String authorization, String clientAddress)
	{
		Request request = new Request(Method.GET, uri);
		// The client address is what the IP filters check.
		request.getClientInfo().setAddress(clientAddress);
		if (authorization != null)
			request.setChallengeResponse(ChallengeResponse.parse(authorization));
		Response response = new Response(request);
		restlet.handle(request, response);
		return response;
	}

	// the REST router picks the template with the most fixed text, fills the others' variables, answers 404 to
	// a path no template matches; the black list filter in front stops a blocked client with 403
	@Test
	public void routerPicksLongestTemplateBehindBlackList()
	{
		Router router = new Router();
		Target any = new Target();
		Target fixed = new Target();
		// The general template is attached first, so the fixed one being chosen shows the router
		// does not simply take the first template attached.
		router.attach("/v1/{server}/vhosts/{vhost}", any);
		router.attach("/v1/{server}/vhosts/_defaultVHost_", fixed);
		IPBlackListFilter blackList = new IPBlackListFilter(null);
		blackList.getBlockedAddresses().add("10.0.0.7");
		blackList.setNext(router);

		assertEquals(200, call(blackList, "http://127.0.0.1/v1/s/vhosts/_defaultVHost_", null, "127.0.0.1").getStatus().getCode());
		assertEquals("s", fixed.last.getAttributes().get("server"));
		assertNull(any.last);
		call(blackList, "http://127.0.0.1/v1/s/vhosts/other", null, "127.0.0.1");
		assertEquals("other", any.last.getAttributes().get("vhost"));
		// A longer path with no template for it gets 404, so these templates must match the whole
		// path.
		assertEquals(404, call(blackList, "http://127.0.0.1/v1/s/vhosts/other/apps", null, "127.0.0.1").getStatus().getCode());
		// Reset so the assertNull below shows that the blocked request never reached the router.
		any.last = null;
		assertEquals(403, call(blackList, "http://127.0.0.1/v1/s/vhosts/other", null, "10.0.0.7").getStatus().getCode());
		assertNull(any.last);
	}

	/**
	 * Builds the header a client would send for qop=auth, with fixed nc and cnonce values. The
	 * response is MD5 over HA1, the nonce, 00000001, 0a4f113b, auth and HA2; HA1 is MD5 over
	 * user:realm:password, and HA2 is MD5 over GET:uri.
	 */
	static String digest(String user, String password, String realm, String nonce, String uri)
	{
		String ha1 = DigestAuthenticator.md5Hex(user + ":" + realm + ":" + password);
		String ha2 = DigestAuthenticator.md5Hex("GET:" + uri);
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\""
				+ DigestAuthenticator.md5Hex(ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + ha2) + "\"";
	}

	// digest authentication (RFC 7616) as the REST application sets it up: the answer to the server's own nonce
	// passes; a wrong password, a stale nonce or one another key signed gets 401 and a new challenge
	@Test
	public void digestRejectsWrongOrStaleResponse()
	{
		// The third argument is the server key that signs nonces; the forged nonce below is signed
		// with a different key.
		DigestAuthenticator authenticator = new DigestAuthenticator(null, "realm", "key");
		authenticator.setVerifier(new HTTPVerifierWowzaDigest(authenticator, null, null)
		{
			// the admin password file can't be read: every line counts as a comment (a hidden prefix,
			// AuthenticationPasswordFile.java:47)
			public char[] getLocalSecret(String identifier)
			{
				// Only admin has a password here, so any other name gets null and fails.
				return identifier.equals("admin") ? "secret".toCharArray() : null;
			}
		});
		Target target = new Target();
		authenticator.setNext(target);
		String uri = "/v1/s/server";

		// A first call without credentials gets 401 and the challenge whose nonce the valid answer
		// must reuse.
		Response response = call(authenticator, "http://127.0.0.1" + uri, null, "127.0.0.1");
		assertEquals(401, response.getStatus().getCode());
		// substring(6) cuts off the six letters of the scheme name Digest, leaving the parameter
		// list.
		Map<String, String> challenge = ChallengeResponse.parseParameters(response.getHeaders().get("WWW-Authenticate").substring(6));
		String nonce = challenge.get("nonce");

		// The valid answer passes, and the authenticator sets the client's user to admin.
		assertEquals(200, call(authenticator, "http://127.0.0.1" + uri, digest("admin", "secret", "realm", nonce, uri), "127.0.0.1").getStatus().getCode());
		assertEquals("admin", target.last.getClientInfo().getUser().getIdentifier());
		target.last = null;

		// A nonce is the base64 of time:md5(time:key). Dating it 600000 ms, ten minutes, into the
		// past puts it beyond the age the authenticator accepts while keeping a valid signature.
		String time = Long.toString(System.currentTimeMillis() - 600000);
		String stale = Base64.getEncoder().encodeToString((time + ":" + DigestAuthenticator.md5Hex(time + ":key")).getBytes(StandardCharsets.UTF_8));
		time = Long.toString(System.currentTimeMillis());
		// Uses the current time but is signed with other instead of the server's key, so only the
		// signature check can reject it.
		String forged = Base64.getEncoder().encodeToString((time + ":" + DigestAuthenticator.md5Hex(time + ":other")).getBytes(StandardCharsets.UTF_8));
		for (String[] bad : new String[][] { {"wrong", nonce}, {"secret", stale}, {"secret", forged} })
		{
			response = call(authenticator, "http://127.0.0.1" + uri, digest("admin", bad[0], "realm", bad[1], uri), "127.0.0.1");
			assertEquals(401, response.getStatus().getCode());
			// indexOf of 0 means the header begins with a fresh Digest challenge for the same
			// realm.
			assertEquals(0, response.getHeaders().get("WWW-Authenticate").indexOf("Digest realm=\"realm\""));
		}
		// None of the three bad answers reached the target.
		assertNull(target.last);
	}
}
