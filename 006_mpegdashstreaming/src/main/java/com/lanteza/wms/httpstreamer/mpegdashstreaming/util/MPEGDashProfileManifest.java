/*
 * Pairs a manifest template string with its named variables, kept in a private HashMap keyed by
 * variable name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEGDashProfileManifest
{
	private String manifest;
	private Map<String, MPEGDashProfileManifestVariable> variables;
	
	public MPEGDashProfileManifest()
	{
		this.manifest = null;
		this.variables = new HashMap<String, MPEGDashProfileManifestVariable>();
	}
	
	public MPEGDashProfileManifest(String manifest)
	{
		this.manifest = null;
		this.variables = new HashMap<String, MPEGDashProfileManifestVariable>();
		this.manifest = manifest;
	}
	
	public MPEGDashProfileManifest(String manifest, Map<String, MPEGDashProfileManifestVariable> variables)
	{
		this.manifest = null;
		this.variables = new HashMap<String, MPEGDashProfileManifestVariable>();
		this.manifest = manifest;
		// Copies the entries, so later changes to the caller's map do not reach this one; a null
		// map throws NullPointerException.
		this.variables.putAll(variables);
	}
	
	public String getManifest()
	{
		return this.manifest;
	}
	
	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
	
	public void putVariable(MPEGDashProfileManifestVariable var)
	{
		// Keyed by the name at insertion time, so a later variable with the same name replaces
		// this one, and renaming it afterwards leaves the old key.
		this.variables.put(var.getName(), var);
	}
	
	public MPEGDashProfileManifestVariable getVariable(String name)
	{
		return this.variables.get(name);
	}
	
	public List<String> getVariableNames()
	{
		// A fresh list on each call, in HashMap iteration order, which is unspecified.
		List<String> names = new ArrayList<String>();
		names.addAll(this.variables.keySet());
		return names;
	}
	
}
