/*
 * Jackson serializes only the annotated fields, since auto-detection is off, and ignores unknown
 * JSON properties when reading. XStream writes the same fields under capitalised element names.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Outcome of a REST save, delete or action: success and a message.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("Response")
public class WMSResponse
{
	/**
	 * Starts false, so a response nobody touched reports failure.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	/**
	 * Stays null unless set, as on success in VHostInVHosts.saveObject; there it carries the
	 * reason for a failure.
	 */
	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
