// Stand-in for Restlet (org.restlet.data.ChallengeScheme): an HTTP authentication scheme.
package org.restlet.data;

public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("Digest");

	private final String technicalName;

	private ChallengeScheme(String technicalName)
	{
		this.technicalName = technicalName;
	}

	// the name that opens an Authorization or WWW-Authenticate header
	public String getTechnicalName()
	{
		return technicalName;
	}

	public String toString()
	{
		return technicalName;
	}
}
