/*
 * Two resolvers, one for play names and one for stream names, each given the application instance
 * and a name.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamExt);
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamExt);
}
