// Stand-in for Restlet (org.restlet.security.Verifier): checks the credentials a request carries.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

public interface Verifier
{
	/**
	 * Restlet also defines stale and unknown results.
	 */
	public static final int RESULT_INVALID = -1;
	public static final int RESULT_MISSING = 0;
	public static final int RESULT_VALID = 4;

	public int verify(Request request, Response response);
}
