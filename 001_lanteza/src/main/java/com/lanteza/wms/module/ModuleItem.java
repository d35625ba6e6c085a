package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
  private String name = null;
  private String description = "";
  private String baseClass = null;
  private String component = null;
  private Object instance = null;
  private WMSProperties properties = new WMSProperties();
  
  public ModuleItem(String name, String baseClass)
  {
    this.name = name;
    this.baseClass = baseClass;
  }
  
  public String getBaseClass()
  {
    return this.baseClass;
  }
  
  public void setBaseClass(String baseClass)
  {
    this.baseClass = baseClass;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setProperty(String key, String value)
  {
    this.properties.setProperty(key, value);
  }
  
  public void clearProperty(String key)
  {
    this.properties.remove(key);
  }
  
  public String getProperty(String key)
  {
    return this.properties.getPropertyStr(key);
  }
  
  public WMSProperties getProperties()
  {
    return this.properties;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public Object getInstance()
  {
    return this.instance;
  }
  
  public void setInstance(Object instance)
  {
    this.instance = instance;
  }
  
  public String getComponent()
  {
    return this.component;
  }
  
  public void setComponent(String component)
  {
    this.component = component;
  }
  
  @Override
  public String toString()
  {
    String ret = "{" + Base64.regionMatches(15 + 36, "^{qc{}Pn~q ") + this.name;
    ret = ret + JSON.subSequence("$actk{c{xdaa-", 432 / 87) + this.description;
    ret = ret + Base64.regionMatches(59 + 7, "b!%6#\u0004$(98q") + this.baseClass;
    ret = ret + JSON.subSequence("y35/)?1#$\u007f", 11 * 43) + this.instance;
    ret = ret + Base64.regionMatches(985 / 230, "$fijxfdnby3") + this.component;
    
    ret = ret + JSON.subSequence("%vugyoyxdk|-j", 356 / 67);
    
    String prop = "";
    for (String keyName : (Set<String>) this.properties.keySet())
    {
      if (prop.length() > 0)
      {
        prop = prop + ' ';
      }
      
      prop = prop + keyName + '=' + this.properties.get(keyName);
    }
    
    ret = ret + prop;
    
    ret = ret + JSON.subSequence("|\u007f", 53 * 61);
    
    return ret;
  }
}
