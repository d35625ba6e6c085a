// Stand-in for Restlet's crypto extension (org.restlet.ext.crypto.DigestAuthenticator): HTTP Digest
// authentication (RFC 7616, MD5, qop=auth). Its nonces carry their creation time and are signed with the
// server key, so that any of them can be checked without keeping them.
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.restlet.Context;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

public class DigestAuthenticator extends ChallengeAuthenticator
{
	// how long a nonce stays valid
	private static final long MAX_NONCE_AGE = 300000;

	private final String serverKey;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey == null ? "" : serverKey;
	}

	public static String md5Hex(String text)
	{
		try
		{
			StringBuilder ret = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				ret.append(String.format("%02x", b & 0xff));
			return ret.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String createNonce()
	{
		String time = Long.toString(System.currentTimeMillis());
		return Base64.getEncoder().encodeToString((time + ":" + md5Hex(time + ":" + serverKey)).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isNonceValid(String nonce)
	{
		try
		{
			String[] parts = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8).split(":");
			if (parts.length != 2 || !parts[1].equals(md5Hex(parts[0] + ":" + serverKey)))
				return false;
			long age = System.currentTimeMillis() - Long.parseLong(parts[0]);
			return age >= 0 && age < MAX_NONCE_AGE;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	protected String getChallenge()
	{
		return getScheme().getTechnicalName() + " realm=\"" + getRealm() + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + createNonce() + "\"";
	}
}
