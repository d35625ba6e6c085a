package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@ConfigBaseValid
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBaseAdv extends ConfigBase {
	
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")	
	public List<AdvancedSetting> advancedSettingsList;
	
	@XStreamOmitField	
	public List<String> pathsForUndocumentedProperties;

	@XStreamOmitField	
	protected ConfigBaseAdv defaultConfigBase;
	
	public ConfigBaseAdv()
	{
	}
	
	@Override
	protected void subConstructor(boolean isReload)
	{
		super.subConstructor(isReload);
		
		super.missingVariables = new ArrayList<String>();
		
		// Every member variable carrying a WMSXMLAdvSetting starts out as missing until a setting enables it
		for(Field field : getDeclaredFields()) {
			// if it's a member variable
			if(field.getAnnotation(WMSJSONVariable.class) != null || field.getAnnotation(WMSXMLVariable.class) != null || field.getAnnotation(WMSXMLProperty.class) != null) {
				WMSXMLAdvSetting wmsXMLAdvSetting = null;
				if((wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class)) != null) {
					super.missingVariables.add(field.getName());
				}
			}
		}

		if(isReload) {
			applyAdvancedSettings();
		} else {

			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}
		
		finishInit();
	}
	
	public boolean add(String section, String name, String value, String defaultValue, String typeString)
	{
		String sectionName = "";
		if(section.contains("/"))
			sectionName = section.substring(section.lastIndexOf('/')+1);
		else
			sectionName = section;

		boolean updated = update(sectionName, name, value);
		
		if(!updated) {
			AdvancedSetting advancedSettingItem = new AdvancedSetting();
			
			advancedSettingItem.section = section;
			advancedSettingItem.name = name;
			advancedSettingItem.sectionName = sectionName;
			advancedSettingItem.type = typeString;
			advancedSettingItem.value = value;
			advancedSettingItem.defaultValue = defaultValue;
			advancedSettingItem.enabled = true;
			advancedSettingItem.documented = false;
			advancedSettingsList.add(advancedSettingItem);
		}
		
		return updated;
	}
	
	public boolean add(String section, String name, String value, String defaultValue)
	{
		return add(section, name, value, defaultValue, Utils.endsWith("\n.)539", -66 - -59));
	}

	public boolean add(String section, String name, int value, String defaultValue)
	{
		return add(section, name, value+"", defaultValue, Utils.endsWith("\u0006>%741'", 45 * 11));
	}

	public boolean add(String section, String name, long value, String defaultValue)
	{
		return add(section, name, value+"", defaultValue, Severity.getChars(3 + 49, "Xzxp"));
	}

	public boolean add(String section, String name, double value, String defaultValue)
	{
		return add(section, name, value+"", defaultValue, Utils.endsWith("Bh}kfn", 1399 / 202));
	}

	public boolean add(String section, String name, boolean value, String defaultValue)
	{
		return add(section, name, value ?
				Utils.endsWith("!$\"=", 35 * 7) : Utils.endsWith("`fdzo", 897 / 140), defaultValue, Severity.getChars(1131 / 175, "Dhgeojb"));
	}

	public boolean update(String section, String name, String value)
	{
		boolean updated = false;

		AdvancedSetting advSetting = getAdvSetting(section, name);
		
		if(advSetting != null) {
			advSetting.value = value;
			advSetting.enabled = true;

			applySetting(advSetting);
			updated = true;
		}

		return updated;
	}


	public boolean update(String section, String name, int value)
	{
		return update(section, name, value+"");
	}

	public boolean update(String section, String name, boolean value)
	{
		return update(section, name, value ?
				Severity.getChars(1028 / 168, "ru}l") : Severity.getChars(45 + 33, "(.<\"7"));
	}

	public boolean update(AdvancedSetting advSettingIn)
	{
		boolean updated = false;

		AdvancedSetting advSetting = getAdvSetting(advSettingIn.sectionName, advSettingIn.name);
		
		if(advSetting != null) {
			advSetting.value = advSettingIn.value;
			advSetting.enabled = advSettingIn.enabled;
			
			applySetting(advSetting);
			updated = true;
		}

		return updated;
	}	
	
	public boolean updateCanRemove(String section, String name, boolean canRemove)
	{
		AdvancedSetting advSetting = getAdvSetting(section, name);
		
		if(advSetting != null) {
			advSetting.canRemove = canRemove;
		}

		return true;
	}	
	
	public boolean disable(String section, String name)
	{
		AdvancedSetting advSetting = getAdvSetting(section, name);
		
		if(advSetting != null) {
			advSetting.enabled = false;

			applySetting(advSetting);
		}

		return true;
	}
	

	public boolean removeSection(String sectionName)
	{
		Iterator<AdvancedSetting> it = advancedSettingsList.iterator();
		while (it.hasNext()) {
			AdvancedSetting advancedSetting =  (AdvancedSetting)it.next();
			if(sectionName.equals(advancedSetting.sectionName)) {
				it.remove();
			}
		}
		

		return true;
	}


	public AdvancedSetting getAdvSetting(String section, String itemName)
	{
		
		AdvancedSetting ret = null;
		for(AdvancedSetting advancedSetting : advancedSettingsList) {
			boolean compare = false;
			if(section.equals("*"))
				compare = advancedSetting.name.equals(itemName);
			else
				compare = advancedSetting.name.equals(itemName) && advancedSetting.sectionName.equals(section);
			
			if(compare) {
				ret = advancedSetting;
			}
		}
		
		return ret;
	}


	public boolean removeAdvSetting(String section, String name)
	{
		boolean removed = false;
		for(AdvancedSetting advancedSetting : advancedSettingsList) {
			boolean compare = false;
			if(section.equals("*"))
				compare = advancedSetting.name.equals(name);
			else
				compare = advancedSetting.name.equals(name) && advancedSetting.sectionName.equals(section);
			
			if(compare) {
				advancedSettingsList.remove(advancedSetting);
				removed = true;
				break;
			}
		}
		
		return removed;
	}
	
    @Override
	public boolean loadObject()
    {
    	super.missingVariables.clear();
    	boolean success = super.loadObject();

    	try {

	    	this.defaultConfigBase = getDefaultConfigBaseAdv();
	    	defaultConfigBase.missingVariables.clear();
    		Document document = getDocumentFromResouce(getDefalutXMLFilename());
	    	if(document != null)
		    	defaultConfigBase.loadXMLDocument(document, Severity.getChars(-62 - 17, "N~|wtzHj|itio}z\u001f"));
		    	
	    } catch(Exception ex) {
    		logException(Utils.endsWith("hjgcGk`noy", 473/110), ex);
    	}

	    	
    	if(success)
    		initAdvancedSettings();

    	return success;
    }
	
    protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv configBase = null;
		
		// we need a new instance of the class that extends
		try {
			configBase = (ConfigBaseAdv)this.getClass().newInstance();
		} catch (Exception e) {
			logException(Utils.endsWith("ab|Mommxb{S~|u}rTvk|[\u007fj", -36 - -42), e);
		}
		
		return configBase;		
	}
	
	protected String getDefalutXMLFilename() {
    	return getXMLFilename();
    }

    public void initAdvancedSettings()
    {
    	initAdvancedSettings(true);
    }
    
	public void initAdvancedSettings(boolean setUseDocumented)
    {
		String settingValue = "";
		String typeString = "";
		Object fieldObj = null;

    	advancedSettingsList = new ArrayList<AdvancedSetting>();
    	
		for(Field field : getDeclaredFields()) {
			WMSJSONVariable wmsJSONVariable = null;
			WMSXMLVariable wmsXMLVariable = null;
			WMSXMLProperty wmsXMLProperty = null;

			// if it's a member variable
			if(field.getAnnotation(WMSXMLAdvSetting.class) != null && ((wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class)) != null || (wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) != null || (wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) != null)) {
				
				settingValue = null;
				typeString = null;
				fieldObj = null;

				AdvancedSetting advancedSettingItem = new AdvancedSetting();
				
				WMSXMLAdvSetting advancedSettingAnnotation = null;
				
				boolean hidden = false;

				if((advancedSettingAnnotation = field.getAnnotation(WMSXMLAdvSetting.class)) != null) {
					advancedSettingItem.sectionName = advancedSettingAnnotation.sectionName();
					advancedSettingItem.name = advancedSettingAnnotation.name();
					advancedSettingItem.documented = advancedSettingAnnotation.documented();
					hidden = advancedSettingAnnotation.hidden();
				} else {
					advancedSettingItem.sectionName = Severity.getChars(11 * 43, "\f4022)1");
					advancedSettingItem.name = field.getName();
					advancedSettingItem.documented = true;
				}
				
				advancedSettingItem.enabled = super.missingVariables.contains(field.getName()) ? false : true;
				
				if(wmsXMLVariable != null) {
					advancedSettingItem.canRemove = wmsXMLVariable.canRemove();			
				} else if(wmsJSONVariable != null) {
					advancedSettingItem.canRemove = true;				
				} else {
					advancedSettingItem.canRemove = true;				
				}

				if(field.getType() == int.class || field.getType() == long.class) {
					typeString = Severity.getChars(5 * 13, "\b,7!\"#5");
				} else if(field.getType() == long.class) {
					typeString = Utils.endsWith("Eeek", 3 + 38);
				} else if(field.getType() == double.class) {
					typeString = Utils.endsWith("\u0004.7!( ", -50 - -18);
				} else if(field.getType() == boolean.class) {
					typeString = Severity.getChars(23 - 14, "Ked`hoa");
				} else if(field.getType() == String.class) {
					typeString = Utils.endsWith("\u001261-+!", 47 * 15);
				} else {
					typeString = Severity.getChars(639/105, "sicge|b");
				}
				
				advancedSettingItem.type = typeString;
				
				try {

					field.setAccessible(true);
					fieldObj = field.get(this);
					if(fieldObj != null)
						settingValue = fieldObj.toString();
					else
						settingValue = null;
					
				} catch(Exception ex) {
					logException(Severity.getChars(-38 - 47, "bbdzNtgs}wprD}mnrrzm"), ex);
				}

				advancedSettingItem.defaultValue = defaultValueOf(field, advancedSettingAnnotation, wmsXMLVariable);
				
				advancedSettingItem.value = settingValue;
				
				if(useSection(advancedSettingItem.sectionName) && !hidden) {
					if(advancedSettingItem.documented) {
						advancedSettingsList.add(advancedSettingItem);
					} else if(advancedSettingItem.enabled) {
						advancedSettingsList.add(advancedSettingItem);
					}
				}
			}
		}
		
		if(setUseDocumented)
			initUndocumentSettings();
    }
	
	private final String defaultValueOf(Field field, WMSXMLAdvSetting advancedSettingAnnotation,
			WMSXMLVariable wmsXMLVariable) {
		String defaultValue = null;
		
		if(advancedSettingAnnotation.hasDefault()) {
			if(field.getType() == int.class) {
				defaultValue = advancedSettingAnnotation.defaultInt()+"";
			} else if(field.getType() == long.class) {
				defaultValue = advancedSettingAnnotation.defaultLong()+"";
			} else if(field.getType() == boolean.class) {
				defaultValue = advancedSettingAnnotation.defaultBoolean()+"";
			} else if(field.getType() == String.class) {
				defaultValue = advancedSettingAnnotation.defaultString();
			}
		}  else {

			try {
				// check to see if the default was missing
				if(!defaultConfigBase.missingVariables.contains(field.getName())) {
					defaultValue = field.get(defaultConfigBase).toString();
				}
			} catch (Exception ex) {
			}
		
		}
		
		return defaultValue;
	}

	protected void initUndocumentSettings()
   	{

	  	if(pathsForUndocumentedProperties != null && pathsForUndocumentedProperties.size() > 0) {
			String filename = getFilename();
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 

			try {
				Document doc = null;
			    dbf.newDocumentBuilder(); 

	    		NodeList resultNodeList;
	    		
	    		synchronized(readWriteLockObj) {
		    		if(new File(filename).exists()) {
		    			doc = getDocumentFromFile(filename);
			    	}
	    		
		    		if(doc != null) {
					    XPathFactory factory = XPathFactory.newInstance(); 
					    XPath xpath = factory.newXPath();
	
					    Element rootNode = doc.getDocumentElement();
					    
					    for(String path : pathsForUndocumentedProperties) {
					    	String resolvedPath = this.resolveVariables(path + Utils.endsWith("*Vugyoyxdk|?A`|dpdca6Tzqx", 1094/200));
							resultNodeList = (NodeList)xpath.compile(resolvedPath).evaluate(rootNode, XPathConstants.NODESET);
	
							Node currentNode;
							String name;
							Node subNode;
							String sectionName;

							advLoop:
							for(int i=0; i<resultNodeList.getLength(); i++) {
								currentNode = resultNodeList.item(i);
								
								if(currentNode.getFirstChild() != null) {
									name = currentNode.getFirstChild().getNodeValue();
									
									if(existingPropertiesPath.contains(resolvedPath + "/" + name))
										continue advLoop;

									AdvancedSetting advancedSettingItem = new AdvancedSetting();

									advancedSettingItem.name = name;
									advancedSettingItem.enabled = true;
									advancedSettingItem.documented = false;
									advancedSettingItem.section = path;
									
									sectionName = "";
									if(path.contains("/"))
										sectionName = path.substring(path.lastIndexOf('/')+1);
									else
										sectionName = path;
									
									if(sectionName.contains("["))
										sectionName = sectionName.substring(0, sectionName.lastIndexOf('['));

									advancedSettingItem.sectionName = sectionName;
									
									subNode = currentNode.getNextSibling();
									
									while(subNode != null) {
										if(subNode.getNodeName().equals(Severity.getChars(61 * 19, "Sqyo"))) {
											advancedSettingItem.type = subNode.getFirstChild().getNodeValue();
										}
										
										if(subNode.getNodeName().equals(Severity.getChars(-65 - 17, "Xn|dw"))) {
											if(subNode.getFirstChild() != null)
												advancedSettingItem.value = subNode.getFirstChild().getNodeValue();
										}
										
										subNode = subNode.getNextSibling();									
									}
									
									// remove any other entry that matchs
									AdvancedSetting advancedSetting;
									Iterator<AdvancedSetting> i2 = new ArrayList<AdvancedSetting>(advancedSettingsList).iterator();
									while( i2.hasNext()) {
										advancedSetting = i2.next();
										if(advancedSettingItem.name.equals(advancedSetting.name) && advancedSettingItem.sectionName.equals(advancedSetting.sectionName)) {
											advancedSettingsList.remove(advancedSetting);
											logWarn(Severity.getChars(7 - -20, "rrtjJnem`qhci|lnXiyzf~va;=5druvl~x=zj0-+ %1#g;,>?%#)up")+ advancedSetting.toString());
										}
									}

									advancedSettingsList.add(advancedSettingItem);
								}
	
							}
					    }
					}
				}
			} catch (ParserConfigurationException ex) {
    			logException(Severity.getChars(-57 - -14, "<8>,\f4?3>+2%/6\u0010!12.&.9"), ex);
    		} catch (SAXException ex) {
    			logException(Severity.getChars(45 - -27, "!'#?\u0019#* 3$?6:!\u00052,-35;."), ex);
    		} catch (IOException ex) {
    			logException(Utils.endsWith("lhn|\\docn{bu\u007ff@qab~v~i", 27 * 63), ex);
			} catch (XPathExpressionException ex) {
				logException(Severity.getChars(-23 - -39, "y\u007f{gA{rx{lw~riMztukmcv"), ex);
			} catch (Exception ex) {
				logException(Utils.endsWith("&>8&\u0006:194-4?5(\u000e;+thldw", 11 * 45), ex);
			}
	  	}
   	}
	
	// Filters sections by the query parameter; without a filter every section is used
	protected boolean useSection(String section) {
		boolean useSection = false;
		
		if(queryParam != null && !queryParam.isEmpty()) {
		
			String[] params = queryParam.split("&");
			if(params.length == 0) {
				useSection = true;
			} else {
				String propStringQuery = "";
				for(String param : params) {
					if(param.startsWith(Severity.getChars(119 + 69, "o "))) {
						propStringQuery = param.substring(2);
						if(propStringQuery.toLowerCase().equals(section.toLowerCase())) {
							useSection = true;
						}
					}
				}
				
				// no section filter given- so just use all sections
				if(propStringQuery.isEmpty())
					useSection = true;
			}
		
		} else {
			useSection = true;
		}
		
    	return useSection;
    }

	private final void finishInit() {

	}	
	
	private final void applyAdvancedSettings() {

		for(AdvancedSetting advancedSetting : advancedSettingsList) {
			applySetting(advancedSetting);
		}
	}
	
	private final void applySetting(AdvancedSetting advancedSetting) 
	{
		if(advancedSetting.enabled && advancedSetting.documented) {
			try {
				Field field = getFieldByName(advancedSetting.name);
				
				if(field != null) {
					field.setAccessible(true);
					if(advancedSetting.type.equals(Severity.getChars(295/55, "Vruagm"))) {
						field.set(this, advancedSetting.value);					
					} else if(advancedSetting.type.equals(Utils.endsWith("Bbykhuc", 11 + 32))) {
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(advancedSetting.value));					
					} else if(advancedSetting.type.equals(Severity.getChars(529/96, "Iiio"))) {
						field.setLong(this, 0);
						field.setLong(this, Long.parseLong(advancedSetting.value));					
					} else if(advancedSetting.type.equals(Severity.getChars(16 - 60, "\u0010:#54<"))) {
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(advancedSetting.value));					
					} else if(advancedSetting.type.equals(Severity.getChars(99 - 8, "\u0019322:!/"))) {
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(advancedSetting.value));					
					} 
				} else {
					advancedSetting.documented = false;
				}
			} catch(NumberFormatException ex) {
				logWarn(Utils.endsWith("GSDL9[KU'>Jpecwmka'PDF1,D`yq}{w4{czz|h;zrlr!5bk", 82-61)+advancedSetting.value+Severity.getChars(43 * 23, "t~9/3bk")+advancedSetting.name+ Utils.endsWith("'/0Uwuu`zcqw};hr>/n", 111-65));
				advancedSetting.value = "0";
			} catch(IllegalArgumentException ex) {
				logException(Severity.getChars(55 - -3, "okx|jz\u0006('/ "), ex);
			} catch(IllegalAccessException ex) {
				logException(Utils.endsWith("qubf|lLbiaj", 302/69), ex);
			}
			
			if(super.missingVariables.contains(advancedSetting.name)) {
				super.missingVariables.remove(advancedSetting.name);
			}
		} else if(advancedSetting.documented && !super.missingVariables.contains(advancedSetting.name)) {
			super.missingVariables.add(advancedSetting.name);
		}
	}

	private final Field getFieldByName(String name)
	{
		Field field = null;

		WMSXMLAdvSetting wmsXMLAdvSetting = null;
		try {
			Field[] fields = getDeclaredFields();
			
			for(Field f : fields) {
				if((wmsXMLAdvSetting = f.getAnnotation(WMSXMLAdvSetting.class)) != null && wmsXMLAdvSetting.name().equals(name)) {
					field = f;
					break;
				}
			}
		} catch (SecurityException ex) {
			logException(Utils.endsWith("\u007f|n]uxr{FsmnJdkb", -29 - -53), ex);
		}
		
		return field;
	}
		
	
    @Override
    public boolean isValid(ConstraintValidatorContext context){

    	applyAdvancedSettings();
    	
    	return super.isValid(context);
    }
	
	// Writes the documented and undocumented advanced settings into the XML document
	@Override
	protected boolean updateXML(Document doc) {
		boolean updateSuccess = super.updateXML(doc);

    	AdvancedSetting advancedSetting;
    	Field field;
    	
		try {
	    	for (int i=0; i<advancedSettingsList.size(); i++) {
	    		advancedSetting = advancedSettingsList.get(i);
	    		
	    		// documented
	    		if(advancedSetting.documented) {
	
	    			// add or modify
	    			if(advancedSetting.enabled) {

		    			WMSXMLVariable annotation;
		    			WMSXMLProperty propertyAnnotation;
		    			Node node = null;
	
						Element rootNode = doc.getDocumentElement();
						field = getFieldByName(advancedSetting.name);
	
					    javax.xml.xpath.XPathFactory xpathFactory = XPathFactory.newInstance();
					    XPath xpath = xpathFactory.newXPath();
					    
					    // if it's either a var or a property
		    			if((annotation = field.getAnnotation(WMSXMLVariable.class)) != null) {
			    			    
			    			// if the node is not there then we should create it
			    			String value = resolveVariables(resolveVariables(annotation.xpath()));
			    			XPathExpression expression = xpath.compile(value);
			    			
							node = (Node) expression.evaluate(rootNode, XPathConstants.NODE);

							if(node == null) {
								node = createNewNode(doc, rootNode, value);
							}
							
							String valueStr = advancedSetting.value;
							
							if(field.getType() == java.util.ArrayList.class || field.getType() == java.util.List.class) {
								valueStr = valueStr.substring(1, valueStr.length()-1);
							}

							node.setNodeValue(valueStr);
		    			} else if((propertyAnnotation = field.getAnnotation(WMSXMLProperty.class)) != null) {


				    		String rootPath = propertyAnnotation.root();
				    		String propertyPath = rootPath+Severity.getChars(49 * 19, ",Twiwm{~bi~!_b~bvfao")+Severity.getChars(62 - 60, "YMehc:*")+propertyAnnotation.name()+ Utils.endsWith("1I", 63 * 13);

				    		String value = resolveVariables(propertyPath+Utils.endsWith("l\u0012$*2-f>.49ff", 17 * 19));
				    		XPathExpression expression = xpath.compile(value);
				    		
				    		node = (Node) expression.evaluate(rootNode, XPathConstants.NODE);
				    		
							if(node == null) {                                  
								String valueType = Severity.getChars(102 - 15, "\u00026244+3");

								if(field.getType() == int.class) {
									valueType = Severity.getChars(108 + 72, "]{br\u007f|h");
								}
								else if(field.getType() == long.class) {
									valueType = Utils.endsWith("Dfdl", -59 - 29);
								}
								else if(field.getType() == double.class) {
									valueType = Severity.getChars(-18 - 61, "U}fvys");
								}
								else if(field.getType() == String.class) {
									valueType = Utils.endsWith("\u0007!$>6>", -55 - -43);
								}
								else if(field.getType() == boolean.class) {
									valueType = Utils.endsWith("\u000e\"!#50<", 122 + 114);
								}
								
								node = createNewProperty(doc, rootNode, propertyAnnotation, valueType);
							}
							
							if(advancedSetting.value.equals(propertyAnnotation.defaultValue())) {
								// remove blank line and node
								Node parentNode = node.getParentNode().getParentNode();
								Node grandParentNode = parentNode.getParentNode();
								Node previousNode = parentNode.getPreviousSibling();
								if(previousNode != null) {
									if(previousNode.getNodeType() == Node.TEXT_NODE && previousNode.getNodeValue().trim().length() == 0) {
										grandParentNode.removeChild(previousNode);
									}
								}
								grandParentNode.removeChild(parentNode);
							} else {
								node.setNodeValue(advancedSetting.value.toString());
							}
		    			}
						
		    		} else {
		    			XPathExpression expression;
		    			NodeList nodeList;
		    			
		    			field = getFieldByName(advancedSetting.name);
		    			
		    			if(field != null) {

		    				WMSXMLVariable wmsXMLVariable = null;
		    				if((wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) != null) {
			    				
			    				expression = XPathFactory.newInstance().newXPath().compile(resolveVariables(wmsXMLVariable.xpath()));
			    				Node node = (Node) expression.evaluate(doc.getDocumentElement(), XPathConstants.NODE);
			    				if(node != null) {
				    				Node parentNode = node.getParentNode().getParentNode();
				    				Node previousNode = node.getPreviousSibling();
				    				if(previousNode != null) {
				    					if(previousNode.getNodeType() == Node.TEXT_NODE && previousNode.getNodeValue().trim().length() == 0) {
				    						parentNode.removeChild(previousNode);
				    					}
				    				}
	
				    				parentNode.removeChild(node.getParentNode());
			    				}
		    				}
		    				

		    				WMSXMLProperty wmsXMLProperty = null;
		    				if((wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) != null) {
			    				expression = XPathFactory.newInstance().newXPath().compile(resolveVariables(wmsXMLProperty.root()+Severity.getChars(51 * 33, "<Dgyg}knryn1Ornrfvq\u007f")+Utils.endsWith("_Kgjm4(", 82 + 82)+wmsXMLProperty.name()+ Utils.endsWith("f\u0018", -24 - 4)));
			    				nodeList = (NodeList)expression.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
			    				
			    				for(int j=0; j<nodeList.getLength(); j++) {
			    					Node parentNode = nodeList.item(j).getParentNode();
				    				Node previousNode = nodeList.item(j).getPreviousSibling();
				    				if(previousNode != null) {
				    					if(previousNode.getNodeType() == Node.TEXT_NODE && previousNode.getNodeValue().trim().length() == 0) {
				    						parentNode.removeChild(previousNode);
				    					}
				    				}
				    				
				    				parentNode.removeChild(nodeList.item(j));
			    				}
		    				}
		    			}
		    		}
	    		// undocumented	
	    		} else {
	    			
					if(advancedSetting.enabled) {
		
			    			Element rootNode = doc.getDocumentElement();
						String section = advancedSetting.section;
						javax.xml.xpath.XPathFactory xpathFactory = XPathFactory.newInstance();
			            XPath xpath = xpathFactory.newXPath();
			            XPathExpression expression;
			            String value = advancedSetting.value;
	
					    String xpathValue = section + Severity.getChars(58 + 86, "?A`|dpdcq|i4Loqoesvz")+ Severity.getChars(-47 - -51, "_Kgjm4(")+advancedSetting.name+ Severity.getChars(33 * 55, "5E");
	
					    expression = xpath.compile(resolveVariables(
					    		xpathValue 
					    		+ Severity.getChars(1 - 33, "o\u0017#/1 i3-1>ce")));
	
			            
	
					    if(rootNode == null) {
					    	
			            	Node node = createNewNode(doc, rootNode, section).getParentNode();
			            	
			            	// climb up to the top-most created node
			            	while(node.getParentNode() != null) {
			            		node = node.getParentNode();
			            	}
			            	
			            	doc.appendChild(node);
			            	rootNode = doc.getDocumentElement();
					    }
			            
			            Node node = (Node)expression.evaluate(rootNode, XPathConstants.NODE);
			            
			            if(node == null) {
			            	
			            	node = createNewProperty(doc, rootNode, advancedSetting.section, advancedSetting.name, advancedSetting.type);
			            }

			            if(value != null) {
			            	node.setNodeValue(value.toString());			            	
			            }
	    			} else {
	    				String section = advancedSetting.section;
						String propertyXpath = section + Severity.getChars(-12 - 62, "9Gjvj~niwz3n\u00121+5#5<0")+Severity.getChars(-48 - -38, "\r\u001994?f~")+advancedSetting.name+ Severity.getChars(1366/229, "'[");
	    				
					    XPath xpath = XPathFactory.newInstance().newXPath();
					    XPathExpression expression = xpath.compile(resolveVariables(propertyXpath));

			    		Element rootNode = doc.getDocumentElement();
					    NodeList nodeList = (NodeList)expression.evaluate(rootNode, XPathConstants.NODESET);
					    
					    for(int x=0; x<nodeList.getLength(); x++) {
	    					Node parentNode = nodeList.item(x).getParentNode();
		    				Node previousNode = nodeList.item(x).getPreviousSibling();
	    					if(previousNode != null) {
	    						if(previousNode.getNodeType() == Node.TEXT_NODE && previousNode.getNodeValue().trim().length() == 0) {
	    							parentNode.removeChild(previousNode);
	    						}
	    					}
		    				
		    				parentNode.removeChild(nodeList.item(x));
	    				}
	    				
	    			}
	    		}

	    	}
			
			
		} catch (Exception ex) {
	    	
			logException(Severity.getChars(52 - 7, "x~kqewKYY"), ex);
		}

		
		return updateSuccess;
	}

	@Override
	protected boolean exists(String id) {
		boolean retVal = true;
		
		if(id.equals(Severity.getChars(887/150, "uit|")))
			retVal = false;
		
		return retVal;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
	 	// before we save the object we should cull out the disabled ones
		AdvancedSetting currentAdvancedSetting;
		List<AdvancedSetting> newAdvSettingList = new ArrayList<AdvancedSetting>();
		for(int i = 0; i < advancedSettingsList.size(); i++) {
			currentAdvancedSetting = advancedSettingsList.get(i);
			if(currentAdvancedSetting.enabled) {
				newAdvSettingList.add(currentAdvancedSetting);
			}
		}		
		
		advancedSettingsList.clear();
		advancedSettingsList.addAll(newAdvSettingList);
	 	
		return super.saveNewObject();
	}

	public List<String> getAllSections() {
		List<String> sectionList = new ArrayList<String>();

		if(pathsForUndocumentedProperties != null)
			for(String section : pathsForUndocumentedProperties) {
				String sectionName = "";
				if(section.contains("/"))
					sectionName = section.substring(section.lastIndexOf('/')+1);
				else
					sectionName = section;
				
				if(!sectionList.contains(sectionName))
					sectionList.add(sectionName);
			}
		
		
		for(Field field : getDeclaredFields()) {

			WMSXMLAdvSetting wmsXMLAdvSetting = null;
			
			if((wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class)) != null) {
				if(wmsXMLAdvSetting.sectionName() != null && !sectionList.contains(wmsXMLAdvSetting.sectionName())) {
					sectionList.add(wmsXMLAdvSetting.sectionName());
				}
			}
			
		}
		
		return sectionList;
	}
		
	public boolean removeDocumented() {
		List<AdvancedSetting> newAdvSettingList = new ArrayList<AdvancedSetting>();
		AdvancedSetting currentAdvancedSetting;
		for(int i = 0; i < advancedSettingsList.size(); i++) {
			currentAdvancedSetting = advancedSettingsList.get(i);
			if(!currentAdvancedSetting.documented) {
				newAdvSettingList.add(currentAdvancedSetting);
			}
		}		
		
		advancedSettingsList.clear();
		advancedSettingsList.addAll(newAdvSettingList);
		
		return true;
		
	}
	
	public boolean removeUndocument() {
		List<AdvancedSetting> newAdvSettingList = new ArrayList<AdvancedSetting>();
		AdvancedSetting currentAdvancedSetting;
		for(int i = 0; i < advancedSettingsList.size(); i++) {
			currentAdvancedSetting = advancedSettingsList.get(i);
			if(currentAdvancedSetting.documented) {
				newAdvSettingList.add(currentAdvancedSetting);
			}
		}		
		
		advancedSettingsList.clear();
		advancedSettingsList.addAll(newAdvSettingList);
		
		return true;
		
	}
	
}
