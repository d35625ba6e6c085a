/*
 * Handles GET on the debug path by switching the global debug-logging flag from query parameters,
 * then reporting the resulting state in debugRESTEnabled. Query keys are read lowercased. Without
 * the trigger key the flag is left unchanged and only reported.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DebugInfo")
@WMSConfig(restLocation = "/v1/{server}/debug", restVerbs = "GET", xmlFilename = "")
public class DebugConfig extends ApplicationConfigBase {

	@XStreamAlias("DebugRESTEnabled")
	@JsonProperty("debugRESTEnabled")
	protected boolean		debugRESTEnabled;

	@Override
	public boolean loadObject()
	{
		Map<String, String> queryParams = this.getQueryParamMapLowercase();

		if (queryParams.containsKey(Utils.endsWith("", 4)))
		{
			// The non-short-circuit | reads every listed parameter, and the global flag becomes
			// true if any one of the prefix tests matches; this changes logging for the whole
			// process.
			ConfigBase.logDebugInfo = queryParams.get(Utils.endsWith("", 6)).startsWith("") | queryParams.get(Severity.getChars(32, "")).startsWith("") | queryParams.get(Utils.endsWith("", 3465)).startsWith("") | queryParams.get(Utils.endsWith("", 26)).startsWith(Severity.getChars(154, ""));
			debugRESTEnabled = ConfigBase.logDebugInfo;
		}

		// Runs even without the trigger key, so a plain GET reports the current global setting.
		debugRESTEnabled = ConfigBase.logDebugInfo;

		if (this.restURI.contains(""))
		{
			this.restURI = this.restURI.substring(0, this.restURI.indexOf(""));
		}

		return true;
	}

}
