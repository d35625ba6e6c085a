/*
 * Describes one named native transcoder parameter and turns a text value into a typed parameter
 * value. toParamValue(String) copies this holder's type, length and values into a new holder, then
 * parses the trimmed text according to dataType, using parseLongValue for the long and long-array
 * types. Text that cannot be used sets the result's dataType to unknown instead of throwing.
 * toParamValue(boolean) builds a bare base-class value carrying only the index and, optionally,
 * the type.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName=null;
	public String groupName=null;
	public String description=null;
	public String nativeType=null;
	
	/**
	 * Copies the base value fields through the superclass first, then the four descriptive
	 * strings; array fields end up shared, not duplicated.
	 */
	public void deepCopy(TranscoderNativeParameterHolder parameterHolder)
	{
		super.deepCopy(parameterHolder);
		parameterHolder.variableName=this.variableName;
		parameterHolder.groupName=this.groupName;
		parameterHolder.description=this.description;
		parameterHolder.nativeType=this.nativeType;
	}
	
	/**
	 * Throws on null or unparsable text. When the text starts with the prefix returned by
	 * JSON.subSequence, the first two characters are dropped and the rest is read as base 16;
	 * otherwise it is read as decimal, so "255" gives 255.
	 */
	public long parseLongValue(String valueString) throws Exception
	{
		long lValue = 0;
		if(valueString.startsWith(JSON.subSequence("",1366/237)))
		{
			lValue=Long.parseLong(valueString.substring(2), 16);
		}
		else
		{
			lValue=Long.parseLong(valueString);
		}
		return lValue;
	}
	
	/**
	 * ret is typed as the base class, so this call picks the inherited deepCopy overload: only
	 * base value fields are copied, and the new holder's variableName, groupName, description and
	 * nativeType stay null. A null input string throws at trim.
	 */
	public TranscoderNativeParameterValue toParamValue(String fromValueStr) {
        TranscoderNativeParameterValue ret = new TranscoderNativeParameterHolder();
        this.deepCopy(ret);
        ret.settingIndex=this.settingIndex;
        ret.dataType=this.dataType;
        ret.dataArrLength=this.dataArrLength;
		fromValueStr=fromValueStr.trim();
        switch(this.dataType) {
            // A scalar has no array length; on a parse failure the result is marked unknown, so
            // callers test dataType instead of catching.
            case PARAMETERTYPE_LONG: {
            	ret.dataArrLength=0;
                try
                {
                	ret.lValue = parseLongValue(fromValueStr);
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.subSequence("",504/128)+groupName+""+variableName+com.lanteza.util.Base64.regionMatches(51*37,"")+fromValueStr);
                    ret.dataType=PARAMETERTYPE_UNKNOWN;
                }
            }break;
            case PARAMETERTYPE_LONGARRAY: {
                String fromValueStr1 = fromValueStr.replace("", "");
                String[] fromValueStrArr = fromValueStr1.split("");
                List<Long> lTmp = new ArrayList<Long>();
                for(int v = 0; v < fromValueStrArr.length; v++)
                {
                	String valueString=fromValueStrArr[v].trim();
                    // Blank elements are skipped, and an element that fails to parse is only
                    // logged and left out, without marking the result unknown.
                    if(valueString.length() > 0)
                    {
                        try
                        {
                            long l = parseLongValue(valueString);
                            lTmp.add(new Long(l));
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(com.lanteza.util.Base64.regionMatches(-50- -18,"")+groupName+""+variableName+com.lanteza.util.Base64.regionMatches(63*55,"")+fromValueStr1);
                        }
                    }
                }
                // dataArrLength acts as a maximum: with a declared length of 3, four parsed values
                // mark the result unknown, while two values give ret a new two-element array and a
                // length of 2.
                if(lTmp.size() > dataArrLength) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.subSequence("",20- -63)+groupName+""+variableName+com.lanteza.util.Base64.regionMatches(521/142,"")+lTmp.size()+com.lanteza.util.Base64.regionMatches(-54-22,"")+dataArrLength);
                    ret.dataType=PARAMETERTYPE_UNKNOWN;
                } else {
	                // With no values parsed, ret keeps the length and array reference copied from
	                // this holder.
	                if(lTmp.size() > 0) {
	                	ret.dataArrLength=lTmp.size();
		                ret.larValue = new long[ret.dataArrLength];
		                for(int v = 0; v < ret.larValue.length; v++)
		                    ret.larValue[v] = ((Long)lTmp.get(v)).longValue();
		            }
                }
            }break;
            // Same handling as the long case, parsed as a decimal double.
            case PARAMETERTYPE_DOUBLE: {
            	ret.dataArrLength=0;
                try
                {
                	ret.dValue = Double.parseDouble(fromValueStr);
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.subSequence("",59*31)+groupName+""+variableName+JSON.subSequence("",41*45)+fromValueStr);
                    ret.dataType=PARAMETERTYPE_UNKNOWN;
                }
            }break;
            // Follows the long-array rules, but elements go through Double.parseDouble, so no
            // base-16 prefix is recognised.
            case PARAMETERTYPE_DOUBLEARRAY: {
                String fromValueStr1 = fromValueStr.replace("", "");
                String[] fromValueStrArr = fromValueStr1.split("");
                List<Double> dTmp = new ArrayList<Double>();
                for(int v = 0; v < fromValueStrArr.length; v++)
                {
                	String valueString=fromValueStrArr[v].trim();
                    if(valueString.length() > 0)
                    {
                        try
                        {
                            double d = Double.parseDouble(valueString);
                            dTmp.add(new Double(d));
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(com.lanteza.util.Base64.regionMatches(341/53,"")+groupName+""+variableName+JSON.subSequence("",1294/197)+fromValueStr1);
                        }
                    }
                }
                if(dTmp.size() > dataArrLength) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.subSequence("",273/84)+groupName+""+variableName+com.lanteza.util.Base64.regionMatches(21*3,"")+dTmp.size()+com.lanteza.util.Base64.regionMatches(179,"")+dataArrLength);
                    ret.dataType=PARAMETERTYPE_UNKNOWN;
                } else {
	                if(dTmp.size() > 0) {
	                	ret.dataArrLength=dTmp.size();
		                ret.darValue = new double[ret.dataArrLength];
		                for(int v = 0; v < ret.darValue.length; v++)
		                    ret.darValue[v] = ((Double)dTmp.get(v)).doubleValue();
		            }
		        }
            }break;
        }
        return ret;
    }
	
	/**
	 * Returns a plain base-class value with no parsed content: only settingIndex is copied, plus
	 * type and array length when withoutDataType is false.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean withoutDataType) {
		TranscoderNativeParameterValue ret = new TranscoderNativeParameterValue();
        ret.settingIndex=this.settingIndex;
        if(!withoutDataType) {
	        ret.dataType=this.dataType;
    	    ret.dataArrLength=this.dataArrLength;
    	}
    	return ret;
	}
	
	public String getVariableName()
	{
		return variableName;
	}
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getNativeType()
	{
		return nativeType;
	}
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
	
	
}
