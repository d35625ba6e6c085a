/*
 * The module list of one application, served at its REST location for GET and PUT and stored in
 * Application.xml under /Root/Application/Modules, where each entry is keyed by its Name element.
 * On load, the order of each module is reset to its position in the XML. Before saving, the list
 * is sorted by order and the application info cache is refreshed, and only then does the base
 * class write the file. The add, remove and contains(Module) helpers all go through Module.equals,
 * so they match by class name.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/modules",restVerbs="GET,PUT",xmlFilename="Application.xml")
public class ModulesConfig extends ApplicationConfigBase
{
	/**
	 * keyName supplies the value that fills the {modulename} placeholder in Module's XPath
	 * variables.
	 */
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(
			xpath="/Root/Application/Modules",
			keyxpath="/Module/Name",
			keyName="modulename"
		)
	protected List<Module> modulesList = new ArrayList<Module>();
	
	public ModulesConfig()
	{
        super();
    }
	
	public ModulesConfig(String vhost, String appName)
	{
        super(vhost, appName);
    }
	
	public List<Module> getModulesList() 
	{
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList) 
	{
		this.modulesList = modulesList;
	}

	public boolean contains(Module module)
	{
		return modulesList.contains(module);
	}
	
	/**
	 * Scans every item case-insensitively and skips null class names; a null list yields false.
	 */
	public boolean contains(String classname)
	{
		boolean exists = false;
		if(modulesList != null)
		{
			for(Module item:modulesList)
			{
				if(item.className != null)
					exists |= item.className.equalsIgnoreCase(classname);
			}
		}

		return exists;
	}	
	
	/**
	 * ArrayList.remove calls module.equals on each element, so it removes the first entry with the
	 * same class name, not necessarily the same instance.
	 */
	public boolean remove(Module module)
	{
		boolean result = false;
		result = modulesList.remove(module);
		return result;
	}
	
	/**
	 * An entry with the same class name already present gives true without inserting, so callers
	 * cannot tell a duplicate apart from a fresh add.
	 */
	public boolean add(Module module)
	{
		boolean result = false;
		if(modulesList.contains(module))
			return true;
		
		result = modulesList.add(module);
		return result;
	}
		
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean loadXMLNode(Node rootNode, String location)
	{
		boolean result = super.loadXMLNode(rootNode, location);
		if(result)
		{
			// Any Order value read from XML is replaced with the position 0, 1, 2, and so on. The
			// following sort therefore keeps XML order.
			int i = 0; 
			for(Module module:modulesList)
				module.setOrder(i++);
			
			Collections.sort(modulesList);
		}

		return result;
	}
	
	@Override
	public WMSResponse saveObject()  throws ConfigBase.ConfigBaseException
	{
		// Sorting here writes a module whose order was changed, for instance a new one at 99, in
		// its new position.
		Collections.sort(modulesList);
		vhost = getStringVariable(Utils.endsWith("pogz~", 413 / 65));
		appName = getStringVariable(Utils.endsWith("", 20 + 38));
    	// The cache is updated before super.saveObject runs, so it already holds this object even
    	// if the write then fails.
    	ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		
    	return super.saveObject();
	}

	/**
	 * Builds the REST URL from a key map of vhost and appName, fetches the object and casts it.
	 */
	public static ModulesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		HashMap<String,String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.getChars(20 - 56, "*51,4"),vhost);
		keyMap.put(Utils.endsWith("", 4 + 37),appName);
		return (ModulesConfig)getObjectFromREST(getUrl(keyMap,ModulesConfig.class), ModulesConfig.class, security);
	}
	
}
