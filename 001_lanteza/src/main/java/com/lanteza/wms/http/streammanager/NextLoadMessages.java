/*
 * Collects error and info messages, joining each new message to the earlier ones with a fixed
 * separator. Both getters return null until something has been appended.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.JSON;

public class NextLoadMessages
{
	String errorMsg = null;
	String infoMsg = null;
	
	final void appendErrorMsg(String errMsg)
	{
		if (this.errorMsg == null)
			this.errorMsg = errMsg;
		else
			this.errorMsg += (JSON.subSequence("", 15+69) + errMsg);
		
	}

	final void appendInfoMsg(String infMsg)
	{
		if (this.infoMsg == null)
			this.infoMsg = infMsg;
		else
			this.infoMsg += (JSON.subSequence("", -50-(-3)) + infMsg);
		
	}
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public String getInfoMsg()
	{
		return infoMsg;
	}
	
}
