package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Filters requests by checking their REST API header against the license.
 * Requests that fail the check are stopped with the status returned by the check.
 */
public class APIAuthorizationFilter extends Filter
{
	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	protected int beforeHandle(Request request, Response response)
	{
		int ret = CONTINUE;

		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if (status != Status.SUCCESS_OK)
		{
			ret = STOP;
	
			response.setStatus(status, Severity.getChars(33 * 15, ""));
			ConfigBase.logError(Severity.getChars(452 / 95, "")+request.getMethod().toString()+Severity.getChars(58 - 15, "")+request.getResourceRef().toString());	
		}

		return ret;
	}
}
