// Stand-in for Restlet (org.restlet.data.ChallengeResponse): the credentials of an Authorization header
// (RFC 7617 Basic, RFC 7616 Digest).
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChallengeResponse
{
	private static final Pattern PARAM = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,\\s]*)");

	private final ChallengeScheme scheme;
	private String identifier;
	private char[] secret;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	// reads an Authorization header; null when its scheme is neither Basic nor Digest or it is malformed
	public static ChallengeResponse parse(String header)
	{
		if (header == null)
			return null;
		header = header.trim();
		int space = header.indexOf(' ');
		if (space < 0)
			return null;
		String schemeName = header.substring(0, space);
		String rest = header.substring(space + 1).trim();
		if (schemeName.equalsIgnoreCase(ChallengeScheme.HTTP_BASIC.getTechnicalName()))
		{
			try
			{
				String pair = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				if (colon < 0)
					return null;
				return new ChallengeResponse(ChallengeScheme.HTTP_BASIC, pair.substring(0, colon), pair.substring(colon + 1).toCharArray());
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
		if (schemeName.equalsIgnoreCase(ChallengeScheme.HTTP_DIGEST.getTechnicalName()))
		{
			ChallengeResponse response = new ChallengeResponse(ChallengeScheme.HTTP_DIGEST, null, null);
			// Digest fields are kept only in this parameter map, under lowercased names and read
			// through getParameter, unlike Restlet, whose ChallengeResponse also has its own
			// getters for them, such as getRealm and getServerNonce.
			response.parameters.putAll(parseParameters(rest));
			response.identifier = response.parameters.get("username");
			return response;
		}
		return null;
	}

	// name=value and name="quoted value" pairs, separated by commas
	public static Map<String, String> parseParameters(String text)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		Matcher matcher = PARAM.matcher(text);
		while (matcher.find())
		{
			String value = matcher.group(3) != null ? matcher.group(3).replaceAll("\\\\(.)", "$1") : matcher.group(2);
			ret.put(matcher.group(1).toLowerCase(), value);
		}
		return ret;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}
}
