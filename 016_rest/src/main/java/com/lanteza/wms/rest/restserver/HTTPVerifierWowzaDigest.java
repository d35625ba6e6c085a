/*
 * DigestVerifier runs the digest check itself and asks getLocalSecret only for a user's plain
 * password. That password comes from the basic verifier's getSecret, so both schemes read the same
 * users.
 */
package com.lanteza.wms.rest.restserver;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.DigestVerifier;
import org.restlet.security.Verifier;

/**
 * Digest authentication of the REST interface: the secret of a user comes from the server's admin
 * password file (UsersConfig).
 */
public class HTTPVerifierWowzaDigest extends DigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator authenticator, Verifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(authenticator, wrappedVerifier, wrappedAlgorithm);
	}

	/**
	 * A null return, for an unknown user or a failed lookup, makes the check fail.
	 */
	public char[] getLocalSecret(String identifier)
	{
		return HTTPVerifierWowzaBasic.getSecret(identifier);
	}
}
