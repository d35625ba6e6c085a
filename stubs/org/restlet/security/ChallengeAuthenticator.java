// Stand-in for Restlet (org.restlet.security.ChallengeAuthenticator): lets a call through only when its
// verifier accepts the request's credentials (then the user is set on the client info); otherwise answers
// 401 with a challenge (RFC 7617 Basic: WWW-Authenticate: Basic realm="...").
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	/**
	 * The verifier stays null until setVerifier is called, so every request gets 401; Restlet's
	 * three-argument constructor instead takes the context's default verifier.
	 */
	private Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm == null ? "" : realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	protected int beforeHandle(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials != null && credentials.getScheme() == scheme && verifier != null && verifier.verify(request, response) == Verifier.RESULT_VALID)
		{
			request.getClientInfo().setUser(new User(credentials.getIdentifier()));
			return CONTINUE;
		}
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getHeaders().put("WWW-Authenticate", getChallenge());
		return STOP;
	}

	protected String getChallenge()
	{
		return scheme.getTechnicalName() + " realm=\"" + realm + "\"";
	}
}
