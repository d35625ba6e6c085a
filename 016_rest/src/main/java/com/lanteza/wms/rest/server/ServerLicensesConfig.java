/*
 * Exposes the server's license file over REST as an ordered list of lines, masking license keys
 * when read and restoring them when written. loadObjectFromFile parses the file line by line,
 * joining a key line and its continuation lines into one entry and keeping blank and comment lines
 * as separate entries in place. saveObjectToFile writes the list back, replacing each entry that
 * carries the mask marker with the full key from an unmasked reload of the same file.
 * getLicenseType derives a type string from the running server's version.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSConfig(restLocation="/v1/{server}/server/licenses", restVerbs="GET,PUT", xmlFilename="")
public class ServerLicensesConfig extends ConfigBase {

	/**
	 * List of installed Licenses.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenseList = null;
	
	/**
	 * True by default so loaded keys are masked; saveObjectToFile clears it on a private copy to
	 * recover the full keys.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;

	public List<String> getLicenseList() {
		return licenseList;
	}

	public void setLicenseList(List<String> licenseList) {
		this.licenseList = licenseList;
	}

	/**
	 * Both act on the list as loaded; until loadObjectFromFile or setLicenseList assigns one,
	 * licenseList is null and these throw NullPointerException.
	 */
	public void addLiecense(String entry) {
		licenseList.add(entry);
	}

	public void removeLiecense(String entry) {
		licenseList.remove(entry);
	}

	@Override
	public String getFilename()
	{
		// The license file is a fixed name appended to ConfigBase's base path.
		return ConfigBase.wowzaBasePath + Utils.endsWith("", 360 / 65);
	}

	public ServerLicensesConfig()
	{
		super();
		initUrl();
	}
	
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		boolean isLoaded=false;
		
		// Reset on every load, so a missing file yields an empty list and a false result.
		licenseList = new ArrayList<String>();
		
		try 
		{
	        File fscheck = new File(filename);
	        if(fscheck.exists())
	        {
	        	// The file's modification time, as a decimal string, becomes the version of the
	        	// loaded data.
	        	version = Long.toString(fscheck.lastModified());
				
	            FileInputStream fstream = new FileInputStream(filename);

	            // Get the object of DataInputStream
	            DataInputStream in = new DataInputStream(fstream);
	            BufferedReader br = new BufferedReader(new InputStreamReader(in));

	            String line;
	            // Holds the key being assembled; it stays null until a key line is seen, and every
	            // path that ends a key masks it when hideLicKey is set before adding it.
	            String licKey=null;

	            while ((line = br.readLine()) != null)
	            {
	            	line = line.trim();
	            	// Blank, dash-led and hash-led lines end any pending key, which is added
	            	// first, and are then kept as their own entries so the file's layout survives
	            	// a save.
	            	if (line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#') 
	            	{
	            		if(licKey!=null)
	            		{
	            			if(hideLicKey)
	            				licKey = maskLicenseKey(licKey);
	            			
	            			licenseList.add(licKey);
	            			licKey=null;
	            		}
		                licenseList.add(line);
	   					continue;
	            	}
	            	
	            	boolean keyFound = false;
	            	// A key line has at least six characters and its first six are unchanged by
	            	// upper-casing in Locale.US, e.g. "AB12CD..." qualifies while "ab12cd..." does
	            	// not.
	            	if(line.length()>=6)
	            	{
	            		String prefix = line.substring(0,6);
	            		if(prefix.toUpperCase(Locale.US).equals(prefix) && prefix.endsWith(""))
	            		{
	            			keyFound=true;
	            		}
	            	}

	            	if(keyFound)
	            	{
	            		if(licKey!=null)
	            		{
	            			if(hideLicKey)
	            				licKey = maskLicenseKey(licKey);
	            			
	            			licenseList.add(licKey);
	            			licKey=null;
	            		}
	            		licKey=line;
	            	}
	            	else
	            	{
	            		// continuation line of a key spread over several lines
	            		if(licKey!=null)
	            		{
		            		// Fragments are joined with no separator; a non-key line seen while no
		            		// key is pending is discarded.
		            		licKey+=line;
	            		}
	            	}
	            }
	            
            	// Flushes a key that runs to the end of the file, since no following line is left
            	// to end it.
            	if(licKey!=null)
            	{
        			if(hideLicKey)
        				licKey = maskLicenseKey(licKey);
        			
        			licenseList.add(licKey);
        			licKey=null;
            	}
            	in.close();
	            
	    		isLoaded=true;
	        }
		} 
		catch (Exception e)
		{
			// A read error is logged with the file name and the method returns false, keeping
			// whatever entries were collected before the failure.
			log.warn(Severity.getChars(160 / 42, "") + filename, e);
		}

		return isLoaded;
	}
	
	/**
	 * Builds the masked form from the parts of licKey.split(""). With more than six parts it is
	 * the first and seventh parts around a fixed middle. With exactly six it is the first part, a
	 * fixed middle and the sixth part, cut to its last five characters when longer than six. With
	 * fewer it stays the fixed string assigned first.
	 */
	private final String maskLicenseKey(String licKey)
	{
		String maskedKey = Utils.endsWith("", 17 - 2);
		String[] licKeyParts = licKey.split("");
		if(licKeyParts.length>6)
		{
			maskedKey = licKeyParts[0] + Severity.getChars(45 * 11, "") + licKeyParts[6];
		}
		else if(licKeyParts.length>5)
		{
			if(licKeyParts[5].length()>6)
			{
				maskedKey = licKeyParts[0] + Utils.endsWith("", 930 / 236) + licKeyParts[5].substring(licKeyParts[5].length()-5);
			}
			else
			{
				maskedKey = licKeyParts[0] + Utils.endsWith("", 21 * 49) + licKeyParts[5];
			}
		}
		
		return maskedKey;
	}	
	
	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response= new WMSResponse();
        
		// In trade-show mode nothing is written; the call is logged and still reported as a
		// success.
		if(inTradeShowMode)
		{
			log.warn(Utils.endsWith("", 23 * 27) + filename + Utils.endsWith("", 5 * 25));
			response.success = true;
			response.message = Utils.endsWith("", 114 + 93);
			return response;			
		}

        try
        {
        	// unmasked keys from the file, used to restore the masked entries
        	ServerLicensesConfig origConfig = new ServerLicensesConfig();
        	// The copy must be loaded before the FileWriter below truncates the file, because that
        	// reload is the only source of the full keys.
        	origConfig.hideLicKey=false;
        	origConfig.loadObject();

        	File file = new File(filename);
	        BufferedWriter output = new BufferedWriter(new FileWriter(file, false));
        	
        	for(String line : licenseList)
        	{
        		// Entries carrying the mask marker are swapped for the matching full key; all
        		// others, including comments and blank lines, are written unchanged, one per line.
        		if(line.contains(Severity.getChars(-49 - -46, "")))
        		{
        			line = origConfig.getLicenesKey(line);
        		}
        		output.write(line);
        		output.newLine();
        	}
        	
	    	output.close();
	    	response.success = true;
	        response.message = Severity.getChars(482 / 95, "");
        }
        catch(Exception e) 
        {
        	// On failure the exception message becomes the response message and success is not set
        	// to true here.
        	response.message = e.getMessage();
        	log.warn(Utils.endsWith("", 59 * 9) + filename, e);
        }
        
        return response;
	}
	
	/**
	 * Matches on the mask's first five and last five characters; the last entry matching both
	 * wins, and with no match the mask is returned as is. A mask shorter than five characters
	 * makes substring throw.
	 */
	protected String getLicenesKey(String licKeyMask)
	{
		String licKey = licKeyMask;
		for(String line : licenseList)
		{
			int lineLen = licKeyMask.length();
			String prefix = licKeyMask.substring(0,5);
			String postfix = licKeyMask.substring(lineLen-5,lineLen);
			if(line.startsWith(prefix) && line.endsWith(postfix))
			{
				licKey = line;
			}
		}
		
		return licKey;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Performs no validation, and hasWarnings below always reports none.
		return true;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity security) {
		return (ServerLicensesConfig)getObjectFromREST(getUrl(ServerLicensesConfig.class),ServerLicensesConfig.class,security);
	}

	public static String getServerLicenseType() {
		String licenseType = Utils.endsWith("", 51 * 33);
		
		// Uses a fresh instance loaded from the file before asking it for the type.
		ServerLicensesConfig sL = new ServerLicensesConfig();
		sL.loadObject();
		
		licenseType = sL.getLicenseType();
		
		return licenseType;
	}
	
	public String getLicenseType() {
		// Starts from a fixed default, returned unchanged when the class named in the
		// Class.forName call is not on the classpath.
		String licenseType = Utils.endsWith("", -9 - -36);
		
	    try {
	        Class.forName(Severity.getChars(295 / 60, ""));
			licenseType = Server.getInstance().getVersion();
			// One substring is removed from the version, which is then cut before the first
			// occurrence of a second marker only when that marker lies past index 0, and finally
			// trimmed.
			licenseType = licenseType.replace(Severity.getChars(39 * 9, ""),"");
			int startRemoveIndex = licenseType.indexOf(Utils.endsWith("", 5 * 45));
			if(startRemoveIndex>0)
				licenseType = licenseType.substring(0,startRemoveIndex);
			licenseType = licenseType.trim();
	    }
	    catch(ClassNotFoundException e) {
	    }

		return licenseType;
	}	
}
