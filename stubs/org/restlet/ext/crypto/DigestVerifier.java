// Stand-in for Restlet's crypto extension (org.restlet.ext.crypto.DigestVerifier): checks the response of
// a Digest Authorization header (RFC 7616, MD5, with or without qop=auth) against the user's secret, which
// getLocalSecret gives (by default the wrapped verifier's, when it is a DigestVerifier).
package org.restlet.ext.crypto;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.Verifier;

public class DigestVerifier implements Verifier
{
	private final DigestAuthenticator authenticator;
	private final Verifier wrappedVerifier;

	/**
	 * The wrapped algorithm is ignored here, so secrets are always taken as plain text; Restlet
	 * uses it to read secrets that the wrapped verifier stores digested.
	 */
	public DigestVerifier(DigestAuthenticator authenticator, Verifier wrappedVerifier, String wrappedAlgorithm)
	{
		this.authenticator = authenticator;
		this.wrappedVerifier = wrappedVerifier;
	}

	public char[] getLocalSecret(String identifier)
	{
		// Gives null unless the wrapped verifier is a DigestVerifier, while Restlet's takes the
		// secret from any local verifier it wraps.
		return wrappedVerifier instanceof DigestVerifier ? ((DigestVerifier) wrappedVerifier).getLocalSecret(identifier) : null;
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials == null || credentials.getScheme() != ChallengeScheme.HTTP_DIGEST || credentials.getIdentifier() == null)
			return RESULT_MISSING;
		String nonce = credentials.getParameter("nonce");
		String uri = credentials.getParameter("uri");
		String digest = credentials.getParameter("response");
		// An expired nonce counts as invalid here; Restlet's DigestVerifier answers RESULT_STALE
		// for it.
		if (nonce == null || uri == null || digest == null || !authenticator.isNonceValid(nonce))
			return RESULT_INVALID;
		char[] secret = getLocalSecret(credentials.getIdentifier());
		if (secret == null)
			return RESULT_INVALID;
		String realm = credentials.getParameter("realm");
		String ha1 = DigestAuthenticator.md5Hex(credentials.getIdentifier() + ":" + (realm == null ? "" : realm) + ":" + new String(secret));
		String ha2 = DigestAuthenticator.md5Hex(request.getMethod().getName() + ":" + uri);
		String qop = credentials.getParameter("qop");
		String expected = qop == null ? DigestAuthenticator.md5Hex(ha1 + ":" + nonce + ":" + ha2)
				: DigestAuthenticator.md5Hex(ha1 + ":" + nonce + ":" + credentials.getParameter("nc") + ":" + credentials.getParameter("cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(digest) ? RESULT_VALID : RESULT_INVALID;
	}
}
