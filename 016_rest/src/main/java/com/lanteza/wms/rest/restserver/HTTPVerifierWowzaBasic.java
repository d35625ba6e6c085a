/*
 * verify takes the name and password from the Basic challenge response and compares them with the
 * password found by getSecret. The digest verifier also draws its secrets from getSecret, so both
 * schemes accept the same users.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.Verifier;

/**
 * Basic authentication of the REST interface: the name and password must match a user of the
 * server's admin password file (UsersConfig).
 */
public class HTTPVerifierWowzaBasic implements Verifier
{
	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		// A request with no credentials, or with no name or no password, counts as missing rather
		// than invalid.
		if (credentials == null || credentials.getIdentifier() == null || credentials.getSecret() == null)
			return RESULT_MISSING;
		char[] secret = getSecret(credentials.getIdentifier());
		// An unknown user gets a null secret and so RESULT_INVALID. The whole strings are
		// compared, so case and length must match exactly.
		return secret != null && new String(secret).equals(new String(credentials.getSecret())) ? RESULT_VALID : RESULT_INVALID;
	}

	// the password of a user of the admin password file, null when there is no such user
	static char[] getSecret(String identifier)
	{
		try
		{
			UserConfig user = UsersConfig.getUser(identifier);
			if (user != null && user.getPrivatePassword() != null)
				return user.getPrivatePassword().toCharArray();
		}
		catch (Exception e)
		{
			// Any failure of the lookup is logged, and the user is then treated as unknown.
			WMSRestLogger.getLogger().warn("HTTPVerifierWowzaBasic.getSecret: " + e);
		}
		return null;
	}
}
