package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "PushPublishRTMPAuthProviderLimelight";

	protected String realm = Base64.regionMatches(35 * 61, ";1/?");
	protected String methodValue = Base64.regionMatches(-54 - 12, "nj\"-+0,");
	protected String qopValue = Base64.regionMatches(-22 - -1, "*99&");
	protected String authMode = Base64.regionMatches(27 - -39, "./*2");
	protected String nonce = null;
	protected String cnonce = null;
	protected int ncCounter = 1;
	
	public void init(PushPublishRTMP pusher)
	{
		super.init(pusher);
	}

	protected void initCOnce()
	{
		if (cnonce == null)
		{
			SecureRandom r = new SecureRandom();
		    byte bytes[] = new byte[4];
		    r.nextBytes(bytes);
		    cnonce = BufferUtils.encodeHexString(bytes).toLowerCase();
		    ncCounter = 1;
		}
	}
	
	public String addAuthQueryString(String query)
	{
		String newQuery = query;
    	if (userName != null)
    	{
    		synchronized(lock)
    		{
    			initCOnce();
    			
        		// nc value is hex string version of integer
    			String response = null;
        		String ncValue = null;
        		
        		if (nonce != null)
        		{
            		String ha1 = MD5DigestUtils.generateHash(userName+":"+realm+":"+password).toLowerCase();
            		String ha2 = MD5DigestUtils.generateHash(methodValue+":"+"/"+publisher.getDstApplicationName()+"/"+publisher.getDstAppInstanceName()).toLowerCase();
            		ncValue = BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();

            		response = MD5DigestUtils.generateHash(ha1+":"+nonce+":"+ncValue+":"+cnonce+":"+qopValue+":"+ha2).toLowerCase();
            		ncCounter++;

            		if (newQuery.length() > 0)
            			newQuery += "&";
            		newQuery += JSON.subSequence("vmmrvsy#", 53 * 59) + authMode + JSON.subSequence("#stm{7", 1017/189) + userName + JSON.subSequence("#hhfjo6", 594/100) + nonce + JSON.subSequence("q;755?8c", 25*15) + cnonce + JSON.subSequence("\"ke:", 60-24) + ncValue + JSON.subSequence(" umzzdb~k2", 1369/210) + response;
        		}
        		else
        		{
            		if (newQuery.length() > 0)
            			newQuery += "&";
            		newQuery += JSON.subSequence("tccptu\u007f!", 31 * 43) + authMode + JSON.subSequence(" r{lx6", 92-86) + userName;
        		}
        		
        	}
    	}
    		
    	return newQuery;
	}
	
	public void handleConnectResponse(RequestFunction _invoke, AMFDataList params)
	{
		if (userName != null)
		{	
			AMFDataObj paramObj = getParamObj(params, PARAM1);
			if (paramObj != null)
			{
				String code = paramObj.getString(JSON.subSequence(">1;e", 35 + 90));
				if (code != null && code.equals(Base64.regionMatches(169/37, "J`rDggdnoyg`~?Q|z{stl7H~vx}kee")))
				{
					String description = paramObj.getString(JSON.subSequence("gaveuay~bcc", 405/114));
					if (description != null)
					{
						int pos = description.indexOf("?");
						if (pos >= 0)
						{
							String query = description.substring(pos+1).trim();
				
							Map<String, String> params1 = splitQueryStr(query);
							
							String authmod = params1.get(Base64.regionMatches(61 * 17, "\u007fknc~|"));
							if (authmod != null)
							{
								if (authmod.equals(Base64.regionMatches(-36 - -44, "floomxzg")))
								{
									String nonce = params1.get(JSON.subSequence("wuu\u007fx", 21*21));
									if (nonce != null)
									{
										synchronized(lock)
										{
											this.nonce = nonce;
										}
										
										publisher.resetConnection(true);
									}
									
								}
								else if (authmod.equals(Base64.regionMatches(-20 - -8, "5 \"?>837")))
								{
									synchronized(lock)
									{
										this.cnonce = null;
										ncCounter = 1;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("Ust`Y\u007fi`d}gBE_CU`b\u007fHkumuy{mLhofhlao|'bjbibjS~|}qvbE}jjtrn{%`\u000077,*4.2(>\"##n)18>60ov", 53 * 17) + query);
								}
							}
						}
					}
				}
			}
		}
	}

	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return cnonce;
	}

	public void setConce(String conce)
	{
		this.cnonce = conce;
	}
	
	public int getNCCounter()
	{
		return this.ncCounter;
	}
	
	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
}
