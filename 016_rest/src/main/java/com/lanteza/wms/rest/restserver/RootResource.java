package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Description : Used on initial call to the REST server's root URI to provide
 * basic information about the WMS server Information returned is: name, version
 * and build/revision number.
 * 
 * 
 */
public class RootResource extends ServerResource
{
	@Get
    public Representation displayInfo()
    {
    	String retVal;
    	
		retVal = MediaStreamBase.p + " " + ReleaseInfo.getVersion();
		retVal += Utils.endsWith("", 53 * 45) + ReleaseInfo.getBuildNumber();
        return new StringRepresentation(retVal);
    }
}
