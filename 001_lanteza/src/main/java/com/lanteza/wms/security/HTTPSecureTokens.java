/*
 * Issues a new secure token to an authenticated HTTP request. It picks a token definition by the
 * seed name given in a request parameter, registers a token named by a fresh GUID in the vhost's
 * SecureTokenManager, and writes a fixed prefix followed by that name encrypted with the
 * definition's shared secret.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base 
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{	
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String seedName = req.getParameter(Base64.regionMatches(61 + 34,""));
		// A missing parameter falls back to one default name and an empty one to another, so
		// seedName is never null at the map lookup.
		if (seedName == null)
			seedName = Base64.regionMatches(190,"");

		if (seedName.length()==0)
			seedName = JSON.subSequence("",4);

		SecureTokenManager tokenManager = SecureTokenManager.getInstance(vhost);

		Map<String, SecureToken> tokenList = tokenManager.getTokenList();
		
		//generate tokenName
		String tokenName = tokenManager.newGUID();		

		Map<String, SecureTokenDef> secureTokenDefs = tokenManager.getSecureTokenDefs();

		String encryptedData = "";
		
		SecureTokenDef ssdef = secureTokenDefs.get(seedName);
		if (ssdef != null)
		{
			SecureToken secureToken = new SecureToken(tokenName, ssdef);
			// The token map comes from the vhost's manager, so the put is locked on the map
			// itself.
			synchronized (tokenList)
			{
				tokenList.put(tokenName, secureToken);
			}
			
			encryptedData = TEA.encrypt(tokenName, ssdef.getSharedSecret());
		}
		else
		{
			// With no matching definition, nothing is registered and the response carries the
			// prefix with empty encrypted data.
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.regionMatches(5,"")+seedName+JSON.subSequence("",19*55)); 
		}

		StringBuilder output = new StringBuilder();
		output.append(JSON.subSequence("",9+53));
		output.append(encryptedData);

		try
		{
			// getBytes uses the platform default charset, and a write failure is only logged.
			resp.getOutputStream().write(output.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.regionMatches(999,""), e);
		}
	}
}
