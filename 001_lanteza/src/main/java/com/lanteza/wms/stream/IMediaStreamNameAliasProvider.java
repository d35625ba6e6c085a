package com.lanteza.wms.stream;


public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamExt);
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamExt);
}
