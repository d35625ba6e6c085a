/*
 * Serves the list of transcoder templates for one virtual host and creates new ones. A GET runs
 * loadObject, which scans the host's template directory for files with one suffix and turns each
 * file into a name plus a link. A POST hands the request body to a fresh TranscoderTemplateConfig
 * and copies its status and any error back onto this response. The host name is read again from
 * the request variables in getBaseDir, loadObject and post, so serving a request replaces the
 * value given to the constructor.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Templates")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates", restVerbs="GET,POST", xmlFilename="")
public class TranscoderTemplatesConfig extends ConfigBase{
   @XStreamOmitField 
   protected String vhostName;
   
   @JsonProperty("templates")
   @XStreamImplicit(itemFieldName="Template")
   private List<ShortObject> templates; 
   
   public TranscoderTemplatesConfig()
   {
       super();
       templates = new ArrayList<ShortObject>();
   }
   
   /**
    * Client-side constructor: records the host name in the key map so that initUrl can build this
    * resource's URL from it.
    */
   public TranscoderTemplatesConfig(String vhostName)
   {
       super();
       this.vhostName = vhostName;
       templates = new ArrayList<ShortObject>();
       
       addToStringKeyMap(Severity.getChars(39 * 19, ""), vhostName);
       initUrl();
   }
   
   public String getVhostName(){
       return vhostName;
   }
   public void setVhostName(String vhostName){
       this.vhostName = vhostName;
   }
   
   public List<ShortObject> getTemplates(){
       return templates;
   }
   public void setTemplates(List<ShortObject> templates){
       this.templates = templates;
   }
   
   @Override
   protected void doInit()throws ResourceException
   {
       super.doInit();
       addToStringKeyMapFromRequest(Severity.getChars(1123 / 172, ""));
   }

   public boolean isValid(ConstraintValidatorContext context)
   {
       return super.isValid(context);
   }
   
   public boolean hasWarnings()
   {
       return false;
   }
   
   /**
    * Joins the host directory looked up through VHostsConfig with a fixed suffix. As a side effect
    * it overwrites vhostName with the request variable.
    */
   protected String getBaseDir()
   {
       vhostName = getStringVariable(Severity.getChars(21 - -51, ""));
       String vHostDir = VHostsConfig.getVHostDir(vhostName);  
       return vHostDir + Severity.getChars(140 / 46, "");
   }
   public boolean loadObject()
   {
       vhostName = getStringVariable(Severity.getChars(36 - 15, "")); 
       String baseDir = getBaseDir();
       // File.list returns null when the path is not a readable directory. In that case templates
       // stays as it was and the method still reports success.
       String[] files = (new File(baseDir)).list(new FilenameFilter(){
           @Override
           public boolean accept(File dir, String name)
           {
               return name.endsWith(Utils.endsWith("", 35 + 106));
           }
       });

       // Entries are appended without clearing templates first, so each call adds to whatever the
       // list already holds.
       if (files != null)
           for (String fname: files)
           {
               // strip the four-character file extension
               String templateName = fname.substring(0, fname.length() - 4);
               // The link is restURI followed directly by the name; for example, a file abcd1234
               // gives the name abcd and the link restURI + "abcd".
               templates.add(new ShortObject(templateName, restURI + "" + templateName));
           }
       
       return true;
   }
   
   public Representation post(Representation entity)
   {
       vhostName = getStringVariable(Utils.endsWith("", 790 / 123));
       // Created with an empty template name. The entity and the current request are passed to its
       // post, and its status becomes this response's status.
       TranscoderTemplateConfig newTemplate = new TranscoderTemplateConfig(vhostName, "");
       
       Representation representation = newTemplate.post(entity, getRequest());
       
       setStatus(newTemplate.getStatus());
       // On failure the error's XML replaces the response entity, yet the representation returned
       // by the delegate is still returned.
       if (newTemplate.currentException != null)
           getResponse().setEntity(newTemplate.currentException.getXML(), MediaType.APPLICATION_XML);
       
       return representation;
   }
   
   /**
    * Client-side fetch: builds the collection URL from the host name and reads it back as this
    * type, using the given credentials.
    */
   public static TranscoderTemplatesConfig getObjectFromREST(String vhostName, WMSClientSecurity security){
       return (TranscoderTemplatesConfig) getObjectFromREST(getUrl(Severity.getChars(-63 - -5, ""), vhostName, TranscoderTemplatesConfig.class), 
               TranscoderTemplatesConfig.class, security);
   }
}
